package app.story.core.ui.avatar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.SweepGradient
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import app.story.style.StoryStyleColors
import kotlin.math.min

/**
 * Round image: drawn inside a circle filled with avatarBackgroundColor, ringed by the colors of
 * borderColor (one color a plain ring, more a sweep around it, none no ring).
 */
internal class AvatarView(
    context: Context,
    attrs: AttributeSet?,
    defStyle: Int,
    theme: StoryStyleColors
) : AppCompatImageView(context, attrs, defStyle) {

    var avatarBackgroundColor: Int = theme.storyGroupIconBackgroundColor
        set(value) {
            field = value
            invalidate()
        }

    var borderColor: Array<Int> = emptyArray()
        set(value) {
            field = value
            invalidate()
        }

    /**
     * 3 dp in pixels, for example 9 px at density 3.
     */
    private val borderWidth = 3 * resources.displayMetrics.density
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val clip = Path()

    init {
        scaleType = ScaleType.CENTER_CROP
    }

    override fun onDraw(canvas: Canvas) {
        val centerX = width / 2f
        val centerY = height / 2f
        // Fits the smaller side: a 100×80 px view gives a radius of 40.
        val radius = min(width, height) / 2f
        // With a ring the image keeps a gap of half the ring's width inside it.
        val innerRadius = if (borderColor.isEmpty()) radius else radius - borderWidth * 1.5f

        paint.style = Paint.Style.FILL
        // The ring of the last draw may leave a shader set, and the fill needs the plain color.
        paint.shader = null
        paint.color = avatarBackgroundColor
        canvas.drawCircle(centerX, centerY, innerRadius, paint)

        clip.reset()
        clip.addCircle(centerX, centerY, innerRadius, Path.Direction.CW)
        // The clip is undone after the image, so the ring drawn later is not cut off.
        canvas.save()
        canvas.clipPath(clip)
        super.onDraw(canvas)
        canvas.restore()

        if (borderColor.isNotEmpty()) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = borderWidth
            // Used alone for one color. When a shader is set, the paint color is ignored.
            paint.color = borderColor[0]
            paint.shader = if (borderColor.size > 1) {
                SweepGradient(centerX, centerY, borderColor.toIntArray(), null)
            } else {
                null
            }
            // A stroke is centred on its path, so the radius minus half the width keeps the ring
            // inside the view.
            canvas.drawCircle(centerX, centerY, radius - borderWidth / 2, paint)
        }
    }
}
