package app.peltedor.style.span

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.LineBackgroundSpan
import android.view.View

/**
 * Paints a background of the given color behind the text of each line, widened by padding pixels
 * on both sides and placed by the view's text alignment.
 */
internal class TextStyleSpan(
    private val color: Int,
    private val alignment: Int,
    private val padding: Int
) : LineBackgroundSpan {

    override fun drawBackground(
        canvas: Canvas, paint: Paint,
        left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
        text: CharSequence, start: Int, end: Int, lineNumber: Int
    ) {
        // Trailing whitespace, the line break included, is not measured, so the box ends at the
        // last visible character.
        val lineWidth = paint.measureText(text.subSequence(start, end).toString().trimEnd())
        // An empty or blank line gets no box.
        if (lineWidth == 0f) {
            return
        }
        // Centered example: left 0, right 200 and a width of 80 give a start of 60.
        val lineStart = when (alignment) {
            View.TEXT_ALIGNMENT_CENTER -> (left + right - lineWidth) / 2
            View.TEXT_ALIGNMENT_TEXT_END -> right - lineWidth
            else -> left.toFloat()
        }
        // The paint is shared with the text drawing, so its color is put back after the box is
        // drawn.
        val textColor = paint.color
        paint.color = color
        canvas.drawRect(lineStart - padding, top.toFloat(), lineStart + lineWidth + padding, bottom.toFloat(), paint)
        paint.color = textColor
    }
}
