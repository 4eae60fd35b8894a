/*
 * Builds the swipe-up call to action shown at the bottom of a story: an arrow image above a text
 * button in a vertical layout over a gradient. Clicking either one calls onUserActionClick, which
 * must be assigned before the first click. bindContent later fills in the button's font, color and
 * text from a SwipeActionLayer.
 */
package app.story.ui.reaction

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import app.peltedor.data.SwipeActionLayer
import com.appsamurai.peltedor.R

internal class SwipeActionView(context: Context) : LinearLayout(context) {

    lateinit var actionButton: Button
    internal lateinit var onUserActionClick: () -> Unit

    init {
        isClickable = false
        setBackgroundResource(R.drawable.st_footer_gradient)
        orientation = VERTICAL

        val actionImageView = ImageView(context)
        actionImageView.isClickable = false
        actionImageView.adjustViewBounds = true
        actionImageView.setImageResource(R.drawable.st_action_arrow_up)
        actionImageView.setOnClickListener {
            onUserActionClick()
        }
        // The arrow has a fixed height from resources, and adjustViewBounds lets its width follow
        // the drawable's aspect ratio.
        val imageParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            context.resources.getDimension(R.dimen.st_swipe_action_image_height).toInt()
        )
        imageParams.gravity = Gravity.CENTER_HORIZONTAL

        actionButton = Button(context)
        actionButton.isClickable = false
        actionButton.setBackgroundColor(Color.TRANSPARENT)
        actionButton.textAlignment = View.TEXT_ALIGNMENT_CENTER
        actionButton.isAllCaps = false
        actionButton.setTextColor(Color.WHITE)
        // getDimension already returns pixels, so the size is set in COMPLEX_UNIT_PX to avoid
        // scaling it again.
        actionButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.st_swipe_action_button_text_size))
        actionButton.setOnClickListener {
            onUserActionClick()
        }
        val buttonParams = LayoutParams(
            LayoutParams.WRAP_CONTENT,
            LayoutParams.WRAP_CONTENT
        )
        buttonParams.gravity = Gravity.CENTER_HORIZONTAL

        addView(actionImageView, imageParams)
        addView(actionButton, buttonParams)

        // These params assume the view is added to a FrameLayout, where it spans the full width
        // and sits at the bottom.
        val selfParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )
        selfParams.gravity = Gravity.BOTTOM
        layoutParams = selfParams
    }

    fun bindContent(swipeActionLayer: SwipeActionLayer) {
        actionButton.typeface = try {
            // The folder is the font name up to the first hyphen, so "Name-Bold" loads
            // fonts/Name/Name-Bold.ttf; if loading throws, the default typeface is used.
            Typeface.createFromAsset(context.assets, "fonts/${swipeActionLayer.font.split("-")[0]}/${swipeActionLayer.font}.ttf")
        } catch (exception: Exception) {
            Typeface.DEFAULT
        }
        actionButton.setTextColor(swipeActionLayer.textColor.value)
        actionButton.text = swipeActionLayer.text
    }
}
