/*
 * Renders one text layer of a story as a styled TextView, positioned and sized from percentage
 * values in a PeltedorTextLayer. The first measure pass in which both this view and its
 * FrameLayout parent have nonzero sizes calls bindLayer with the parent's size. bindLayer then
 * sets the margins, width, font, size, alignment, rotation and a full-length TextStyleSpan, and
 * the positioned flag keeps that binding to a single run.
 */
package app.story.ui.reaction

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableString
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import app.peltedor.data.PeltedorTextLayer
import app.peltedor.style.span.TextStyleSpan
import com.appsamurai.peltedor.R
import kotlin.math.roundToInt

/**
 * Text layer placed by percentages of its parent's size. peltedorLayer must be set before the first
 * measure, because onMeasure calls bindLayer once the parent FrameLayout has a nonzero size.
 */
internal class TextLayerView(context: Context) : AppCompatTextView(context) {

    /**
     * Set just before bindLayer runs. Because bindLayer replaces layoutParams and triggers another
     * layout, each measure would bind again without this flag.
     */
    private var positioned = false

    lateinit var peltedorLayer: PeltedorTextLayer

    /**
     * Indexed by peltedorLayer.textAlignment: 0 is start, 1 is center, 2 is end; any other value
     * throws IndexOutOfBoundsException in bindLayer.
     */
    private val textAlignments = listOf(
        View.TEXT_ALIGNMENT_TEXT_START,
        View.TEXT_ALIGNMENT_CENTER,
        View.TEXT_ALIGNMENT_TEXT_END
    )

    init {
        setTextIsSelectable(false)
        isClickable = false
    }

    fun bindLayer(storyParentWidth: Int, storyParentHeight: Int) {
        // w, x and y are percentages from 0 to 100. For a parent 1000 px wide with x 10 and w 50:
        // width 500, start margin 100, end margin 1000 - (100 + 500) = 400.
        val params = FrameLayout.LayoutParams(
            (storyParentWidth * (peltedorLayer.w / 100f)).roundToInt(),
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        params.marginStart = (storyParentWidth * (peltedorLayer.x / 100f)).roundToInt()
        params.marginEnd =
            (storyParentWidth -
                    ((storyParentWidth * (peltedorLayer.x / 100f)) + (storyParentWidth * (peltedorLayer.w / 100f)))
                    ).roundToInt()
        params.topMargin = (storyParentHeight * (peltedorLayer.y / 100f)).roundToInt()
        layoutParams = params

        typeface = try {
            // The folder is the font name up to the first hyphen, as in fonts/Name/Name-Bold.ttf
            // for "Name-Bold"; any failure falls back to the default typeface.
            Typeface.createFromAsset(context.assets, "fonts/${peltedorLayer.textFont.split("-")[0]}/${peltedorLayer.textFont}.ttf")
        } catch (exception: Exception) {
            Typeface.DEFAULT
        }
        setTextColor(peltedorLayer.textColor.value)
        // The size in pixels is the initial dimension plus textSize steps, so a textSize of 3 adds
        // three step dimensions.
        setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.st_text_initial_text_size) +
                    (peltedorLayer.textSize * context.resources.getDimension(R.dimen.st_text_text_size_step))
        )
        textAlignment = textAlignments[peltedorLayer.textAlignment]
        // The pivot is the top-left corner, so the rotation in degrees turns the text around the
        // point the margins place.
        pivotX = 0F
        pivotY = 0F
        rotation = peltedorLayer.rotation
        setShadowLayer(8F, 0F, 0F, Color.TRANSPARENT)
        setPadding(8, 0, 8, 0)
        val spannableString = SpannableString(peltedorLayer.text)
        // The span covers the whole text and takes the alignment set just above.
        spannableString.setSpan(
            TextStyleSpan(
                peltedorLayer.textSpanColor.value,
                textAlignment,
                8
            ),
            0,
            peltedorLayer.text.count(),
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        text = spannableString
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (!positioned) {
            var renderedWidth = measuredWidth
            // Any zero size returns early without setting positioned, so a later measure pass
            // tries again.
            if (renderedWidth == 0) {
                return
            }
            var renderedHeight = measuredHeight
            if (renderedHeight == 0) {
                return
            }
            // If the parent is not a FrameLayout, the layer is never bound.
            val parentFrameLayout = parent as? FrameLayout ?: return

            renderedWidth = parentFrameLayout.measuredWidth
            if (renderedWidth == 0) {
                return
            }
            renderedHeight = parentFrameLayout.measuredHeight
            if (renderedHeight == 0) {
                return
            }
            positioned = true
            bindLayer(renderedWidth, renderedHeight)
        }
    }
}
