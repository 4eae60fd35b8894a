/*
 * A list cell for one story group. It inflates an item layout, puts two themed avatar views into
 * its icon and pin frames, and colors the title from the theme. Assigning peltedorGroupItem fills
 * the title, loads the icon image, picks the seen or not-seen border and shows or hides the pin
 * frame. Assigning null leaves the cell as it was. The refresh and border methods set a theme
 * color only when the current value differs from it.
 */
package app.ui.list

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Layout
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import app.story.style.StoryStyleColors
import app.peltedor.data.PeltedorGroupItem
import app.story.core.ui.avatar.AvatarView
import com.appsamurai.peltedor.R
import com.squareup.picasso.Picasso
import kotlin.properties.Delegates

@SuppressLint("ViewConstructor")
internal class GroupItemView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, defStyle: Int = 0,
    val peltedorTheme: StoryStyleColors
) : FrameLayout(
    context, attributeSet, defStyle
) {
    /**
     * The avatars are lazy, but init reaches both, so they exist once the view is built.
     */
    private val peltedorIcon: AvatarView by lazy { AvatarView(context, attributeSet, defStyle, peltedorTheme) }

    private val pinIcon: AvatarView by lazy { AvatarView(context, attributeSet, defStyle, peltedorTheme) }

    init {
        addView(View.inflate(context, R.layout.peltedor_list_view_item, null))
        // Each avatar fills its frame.
        findViewById<FrameLayout>(R.id.peltedor_icon)!!.addView(peltedorIcon, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<FrameLayout>(R.id.pin_icon)!!.addView(pinIcon, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        findViewById<TextView>(R.id.peltedor_title)!!.setTextColor(peltedorTheme.storyGroupTextColor)

        // breakStrategy is only available from API 23 (M), so older devices keep the default
        // wrapping.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            findViewById<TextView>(R.id.peltedor_title)!!.breakStrategy =
                Layout.BREAK_STRATEGY_SIMPLE
        }

        peltedorIcon.avatarBackgroundColor = peltedorTheme.storyGroupIconBackgroundColor

        pinIcon.setImageResource(R.drawable.st_pin_icon)
        pinIcon.avatarBackgroundColor = peltedorTheme.storyGroupPinIconColor
    }

    fun refreshIconBackground() {
        if (peltedorIcon.avatarBackgroundColor != peltedorTheme.storyGroupIconBackgroundColor) {
            peltedorIcon.avatarBackgroundColor = peltedorTheme.storyGroupIconBackgroundColor
        }
    }

    fun refreshPinBackground() {
        if (pinIcon.avatarBackgroundColor != peltedorTheme.storyGroupPinIconColor) {
            pinIcon.avatarBackgroundColor = peltedorTheme.storyGroupPinIconColor
        }
    }

    /**
     * borderColor is compared with contentEquals, so it is checked by content: an equal color set
     * is not assigned again. Nothing happens while no item is bound.
     */
    fun updateBorderColor() {
        peltedorGroupItem?.let {
            if (it.hasSeen && !peltedorIcon.borderColor
                    .contentEquals(peltedorTheme.storyGroupIconBorderColorSeen)
            ) {
                peltedorIcon.borderColor = peltedorTheme.storyGroupIconBorderColorSeen
            } else if (!it.hasSeen && !peltedorIcon.borderColor
                    .contentEquals(peltedorTheme.storyGroupIconBorderColorNotSeen)
            ) {
                peltedorIcon.borderColor = peltedorTheme.storyGroupIconBorderColorNotSeen
            }
        }
    }

    /**
     * The callback runs after every assignment, even when the same item is assigned again, so the
     * image load and border setup run again each time.
     */
    var peltedorGroupItem: PeltedorGroupItem? by Delegates.observable(null) { _, _, newValue ->
        if (newValue != null) {
            findViewById<TextView>(R.id.peltedor_title)!!.text = newValue.title

            // The host and path are joined with no separator added, so any slash must already be
            // in one of them.
            Picasso.get()
                .load("${newValue.mediaHost}${newValue.iconImageUrl}")
                .into(peltedorIcon)

            peltedorIcon.borderColor = if (newValue.hasSeen) {
                peltedorTheme.storyGroupIconBorderColorSeen
            } else {
                peltedorTheme.storyGroupIconBorderColorNotSeen
            }

            // INVISIBLE hides the pin but keeps its frame's space in the layout, unlike GONE.
            findViewById<FrameLayout>(R.id.pin_icon)!!.visibility = if (newValue.pinned) {
                View.VISIBLE
            } else {
                View.INVISIBLE
            }
        }
    }

}
