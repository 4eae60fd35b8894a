/*
 * Styles and places a single-line action button from a ButtonActionLayer once both the button and
 * its FrameLayout parent have a non-zero measured size. onMeasure is a one-time trigger. On the
 * first pass where both sizes are known, it sets positioned and calls applyStoryLayer with the
 * parent's size. That call applies percentage margins, font, text size, a rounded background,
 * padding, rotation and text. Clicks go to onUserActionClick, which must be assigned before the
 * first click.
 */
package app.story.ui.reaction

import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import app.peltedor.data.ButtonActionLayer
import com.appsamurai.peltedor.R
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Button placed inside a FrameLayout parent; position, style and text come from peltedorLayer,
 * which must be set before the first measure pass.
 */
internal class ActionButton(context: Context) : AppCompatButton(context) {
    /**
     * Read only inside applyStoryLayer, so it must be assigned before the measure pass that first
     * finds both sizes non-zero, or access throws.
     */
    lateinit var peltedorLayer: ButtonActionLayer
    internal lateinit var onUserActionClick: () -> Unit
    /**
     * Stays true once the layer is applied, so later measure passes skip reapplying it, including
     * the passes caused by the new layout params and text.
     */
    private var positioned = false

    init {
        isAllCaps = false // prevent automatic capitalizing
        isSingleLine = true
        setOnClickListener {
            onUserActionClick()
        }

        // Wrap-content params let the button be measured before its margins are known;
        // applyStoryLayer replaces them.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
    }

    fun applyStoryLayer(parentWidth: Int, parentHeight: Int) {

        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // Margins are percentages of the parent: xPercent 25 in a 1080 px wide parent gives a
            // start margin of 270 px.
            marginStart = (parentWidth * (peltedorLayer.xPercent / 100f)).roundToInt()
            topMargin = (parentHeight * (peltedorLayer.yPercent / 100f)).roundToInt()
        }
        // Uses the height super.onMeasure just produced, before the layer's text and size are set.
        // cornerRadiusPercent is a share of half that height: a measured 100 px and 40 percent
        // give a 20 px radius.
        val height = measuredHeight / 2
        val cornerRadius = height * (peltedorLayer.cornerRadiusPercent / 100f)
        // Fall back to the default typeface if the font asset cannot be loaded
        val typeface = try {
            // The folder is the part of fontName before the first hyphen, so fontName Name-Bold
            // loads fonts/Name/Name-Bold.ttf.
            Typeface.createFromAsset(
                context.assets,
                "fonts/${peltedorLayer.fontName.split("-")[0]}/" + "${peltedorLayer.fontName}.ttf"
            )
        } catch (e: Exception) {
            Typeface.DEFAULT
        }
        this.typeface = typeface
        this.setTextColor(peltedorLayer.textColor.value)
        // Text size in pixels grows linearly: the base dimension plus the step dimension times
        // textSizeFactor.
        this.setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            context.resources.getDimension(R.dimen.st_button_action_initial_text_size) + context.resources.getDimension(
                R.dimen.st_button_action_text_size_step
            ) * peltedorLayer.textSizeFactor
        )


        // The cast fails with ClassCastException if this drawable resource is not a shape
        // drawable. It is mutated so each button keeps its own colors and corners.
        val gradientDrawable = ContextCompat.getDrawable(
            context,
            R.drawable.st_button_action_bg
        )?.mutate() as GradientDrawable
        gradientDrawable.setColor(peltedorLayer.backgroundColor.value)
        // Stroke width follows the same pattern in whole pixels: the initial thickness plus
        // borderThicknessFactor steps.
        gradientDrawable.setStroke(
            context.resources.getDimensionPixelSize(R.dimen.st_button_action_border_initial_thickness) + peltedorLayer.borderThicknessFactor * context.resources.getDimensionPixelSize(
                R.dimen.st_button_action_border_thickness_step
            ),
            peltedorLayer.borderColor.value
        )
        gradientDrawable.cornerRadius = cornerRadius

        background = gradientDrawable

        // Horizontal padding is at least the corner radius, so text stays clear of the rounded
        // ends; vertical padding is zero.
        setPadding(
            max(
                context.resources.getDimensionPixelSize(R.dimen.st_button_action_bg_left_padding),
                cornerRadius.toInt()
            ),
            0,
            max(
                context.resources.getDimensionPixelSize(R.dimen.st_button_action_bg_right_padding),
                cornerRadius.toInt()
            ),
            0
        )

        // Rotating about the top-left corner keeps that corner at the margin position computed
        // above.
        pivotX = 0f
        pivotY = 0f
        rotation = peltedorLayer.rotation
        text = peltedorLayer.text

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            elevation = 0.0f
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (positioned) {
            return
        }

        // This check and the parent check below return without setting positioned, so the layer is
        // applied on a later pass once both sizes are available.
        if (measuredWidth == 0 || measuredHeight == 0) {
            return
        }

        (parent as? FrameLayout)?.let { parent ->
            if (parent.measuredWidth == 0 || parent.measuredHeight == 0) {
                return
            }
            // Set before applyStoryLayer because the new params and text request another layout,
            // and that measure pass must return early.
            positioned = true
            applyStoryLayer(
                parentWidth = parent.measuredWidth,
                parentHeight = parent.measuredHeight
            )
            return
        }
    }
}
