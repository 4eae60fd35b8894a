package app.peltedor.ui.player

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorItem

/**
 * Player for story types that have no media view: it has nothing to show, so it is ready at once,
 * with no duration.
 */
internal class Placeholder @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BasePlayerView(context, attrs, defStyleAttr) {

    /**
     * Reports success with null at once, so the player goes on as it does for a loaded story.
     */
    override fun load(storyGroup: PeltedorGroupItem, story: PeltedorItem) {
        onSuccess?.invoke(null)
    }

    override fun play() {
        // Intentionally Left Blank
    }

    override fun pause() {
        // Intentionally Left Blank
    }

    override fun release() {
        // Intentionally Left Blank
    }

    /**
     * A set onTouch handler decides the touch. Without one, the view's own handling applies.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return onTouch?.invoke(event) ?: super.onTouchEvent(event)
    }
}
