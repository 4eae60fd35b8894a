package app.peltedor.ui.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout
import android.widget.RelativeLayout
import app.peltedor.data.StoryGroupItem
import app.peltedor.data.StoryItem
import app.html.cache.HtmlCache
import app.peltedor.util.view.LoadingIndicator
import com.appsamurai.peltedor.R

internal class StoryPlayerView @JvmOverloads constructor(
    val context: Context,
    private val attrs: AttributeSet? = null,
    private val defStyle: Int = 0,
    private val container: RelativeLayout,
    private val config: HtmlCache,
) {
    var loadingIndicator = LoadingIndicator(container.findViewById<FrameLayout>(R.id.loading_layout))
    private var story: StoryGroupItem? = null
    private var pageIndex: Int? = null
    /**
     * Returns null when no group or page index is set, or when the group has no stories list.
     */
    fun getCurrentPage(): StoryItem? {
        val pageIndex = pageIndex
        if (pageIndex != null) {
            val story = story
            if (story != null) {
                return story.stories?.get(pageIndex)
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

    private val webPlayer by lazy {
        val player = WebPlayerView(
            context,
            attrs,
            defStyle,
            config
        ).apply {
            // A zero-size layout until a real layout pass sizes the player.
            layout(0, 0, 0, 0)
            setBackgroundColor(Color.BLACK)
            // Looks up the current click listener when the callback runs, so later changes to
            // onPeltedorActionClicked take effect.
            onClick = { onPeltedorActionClicked(it) }
        }
        return@lazy player
    }

    private val videoView by lazy {
        val video = VideoView(
            context,
            attrs,
            defStyle
        ).apply {
            layout(0, 0, 0, 0)
            setBackgroundColor(Color.BLACK)
            // These callbacks are copied when the video view is first used, so they must be
            // assigned before that.
            onBufferStart = this@StoryPlayerView.onBufferStart
            onBufferEnd = this@StoryPlayerView.onBufferEnd
        }
        return@lazy video
    }

    private val placeholder by lazy {
        val placeholder = Placeholder(
            context,
            attrs,
            defStyle
        ).apply {
            layout(0, 0, 0, 0)
            setBackgroundColor(Color.BLACK)
        }
        return@lazy placeholder
    }
}
