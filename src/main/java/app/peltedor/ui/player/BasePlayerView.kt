/*
 * Common base for the story media players: a view that loads one item from a group, plays, pauses
 * and releases it, and reports the load result and touches through three nullable callbacks.
 */
package app.peltedor.ui.player

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.RelativeLayout
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorItem

internal abstract class BasePlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {
    var onSuccess: ((duration: Long?) -> Unit)? = null
    var onFail: (() -> Unit)? = null
    var onTouch: ((MotionEvent?) -> (Boolean?))? = null

    open fun isPlayable(): Boolean = false
    abstract fun pause()
    abstract fun play()
    abstract fun release()
    abstract fun load(storyGroup: PeltedorGroupItem, story: PeltedorItem)
}
