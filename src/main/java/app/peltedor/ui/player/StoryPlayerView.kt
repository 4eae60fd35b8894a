/*
 * Keeps one story player at a time in the container and picks an image, video, web or placeholder
 * player by the story's type. load stores the group and index, releases and detaches the old
 * player, and wires the new player's callbacks to this view's listeners. It then inserts the new
 * player at child index 0 and starts its load. Each kind of player is built lazily on first use
 * and reused on later loads. The listener properties are lateinit, and reading one before it is
 * set throws UninitializedPropertyAccessException.
 */
package app.peltedor.ui.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorItem
import app.html.cache.HtmlCache
import app.peltedor.util.view.LoadingIndicator
import com.appsamurai.peltedor.R

internal class StoryPlayerView @JvmOverloads constructor(
    val context: Context,
    private val attrs: AttributeSet? = null,
    private val defStyle: Int = 0,
    private val container: RelativeLayout,
    private val htmlCache: HtmlCache,
) {
    /**
     * The !! throws if the container has no loading_layout child. The indicator is shown by load
     * and hidden by PlayerReadyHandler.
     */
    var loadingIndicator = LoadingIndicator(container.findViewById<FrameLayout>(R.id.loading_layout)!!)
    private var storyGroup: PeltedorGroupItem? = null
    private var pageIndex: Int? = null
    /**
     * Returns null when no group or page index is set.
     */
    fun getCurrentPage(): PeltedorItem? {
        val pageIndex = pageIndex
        if (pageIndex != null) {
            val storyGroup = storyGroup
            if (storyGroup != null) {
                // pageIndex must be a valid position in stories.
                return storyGroup.stories[pageIndex]
            }
        }
        return null
    }

    // Player Listeners
    lateinit var onSuccess: (duration: Long?) -> Unit
    lateinit var onFail: (() -> Unit)
    lateinit var onPeltedorActionClicked: ((url: String?) -> Unit)
    lateinit var onBufferStart: (() -> (Unit))
    lateinit var onBufferEnd: (() -> (Unit))
    lateinit var onTouch: ((MotionEvent?) -> (Boolean))

    private var playerView: BasePlayerView? = null

    /**
     * Shows the story at index of the group: the previous player is released, the player for the
     * story's type takes its place under the layers and loads it, with the loading indicator shown
     * until the player is ready.
     */
    fun load(storyGroup: PeltedorGroupItem, index: Int) {
        this.storyGroup = storyGroup
        pageIndex = index
        // Both fields were set just above, so this returns only when the entry at index is null.
        // In that case the previous player stays attached.
        val page = getCurrentPage() ?: return

        // This releases the outgoing player before it is detached. If the new story has the same
        // type, the same lazy instance is removed here and added back below.
        release()
        playerView?.let { container.removeView(it) }
        // For example, type 3 selects webPlayer, while 0 or any value above 3 selects the
        // placeholder.
        val player = when (page.type) {
            1 -> imageView
            2 -> videoView
            3 -> webPlayer
            else -> placeholder
        }
        player.onSuccess = PlayerReadyHandler(this)
        // These lambdas read onFail and onTouch when they run, so later changes to those listeners
        // take effect.
        player.onFail = { onFail() }
        player.onTouch = { onTouch(it) }
        playerView = player

        loadingIndicator.layout.visibility = View.VISIBLE
        // Index 0 puts the player below the container's other children, such as the loading
        // layout, so the indicator stays visible over it.
        container.addView(player, 0, RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        player.load(storyGroup, page)
    }

    /**
     * Does nothing until the first load has set a player.
     */
    fun play() {
        playerView?.play()
    }

    fun release() {
        playerView?.release()
    }

    private val imageView by lazy {
        ImageMediaView(
            context,
            attrs,
            defStyle
        ).apply {
            // Starts with empty bounds. The real size comes from the MATCH_PARENT params once the
            // container lays it out.
            layout(0, 0, 0, 0)
            setBackgroundColor(Color.BLACK)
        }
    }

    private val webPlayer by lazy {
        WebPlayerView(
            context,
            attrs,
            defStyle,
            htmlCache
        ).apply {
            layout(0, 0, 0, 0)
            setBackgroundColor(Color.BLACK)
            // Looks up the current click listener when the callback runs, so later changes to
            // onPeltedorActionClicked take effect.
            onClick = { onPeltedorActionClicked(it) }
        }
    }

    private val videoView by lazy {
        VideoView(
            context,
            attrs,
            defStyle
        ).apply {
            layout(0, 0, 0, 0)
            setBackgroundColor(Color.BLACK)
            // The current values are copied when the video player is first created. Both listeners
            // must be set before the first type-2 story, and later reassignments are not seen by
            // this player.
            onBufferStart = this@StoryPlayerView.onBufferStart
            onBufferEnd = this@StoryPlayerView.onBufferEnd
        }
    }

    private val placeholder by lazy {
        Placeholder(
            context,
            attrs,
            defStyle
        ).apply {
            layout(0, 0, 0, 0)
            setBackgroundColor(Color.BLACK)
        }
    }
}
