package app.peltedor.ui.player

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.view.children
import androidx.core.view.doOnLayout
import androidx.core.view.doOnNextLayout
import app.html.cache.HtmlCache
import app.peltedor.data.ButtonActionLayer
import app.peltedor.data.EmojiLayer
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorItem
import app.peltedor.data.PeltedorTextLayer
import app.peltedor.data.StoryGroupStore
import app.peltedor.data.SwipeActionLayer
import app.story.core.tracking.PeltedorTracker
import app.story.ui.reaction.TextLayerView
import app.story.ui.reaction.WidgetFactory
import com.appsamurai.peltedor.R

/**
 * Full-screen story screen of one group: plays its stories from startIndex with their layers. A
 * tap, or a story that fails to load, moves on to the next story; after the last one the screen
 * closes and onClosed runs.
 */
internal class StoryPlayerDialog(
    context: Context,
    private val group: PeltedorGroupItem,
    startIndex: Int,
    private val store: StoryGroupStore,
    private val tracker: PeltedorTracker,
    private val onClosed: () -> Unit
) : Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen) {

    /**
     * Index in group.stories of the story on screen. showNext marks this story as seen.
     */
    private var index = startIndex
    private val layersLayout: FrameLayout
    private val storyPlayerView: StoryPlayerView

    init {
        setContentView(R.layout.peltedor_story_view)
        val container = findViewById<RelativeLayout>(R.id.story_container)!!
        layersLayout = findViewById(R.id.layers_layout)!!
        storyPlayerView = StoryPlayerView(context, container = container, htmlCache = HtmlCache(context)).apply {
            // Playback starts only once the story has loaded.
            onSuccess = { play() }
            // A story that fails to load is skipped. Through showNext it also counts as seen.
            onFail = { showNext() }
            onPeltedorActionClicked = { openUrl(it) }
            onBufferStart = { loadingIndicator.layout.visibility = View.VISIBLE }
            onBufferEnd = { loadingIndicator.layout.visibility = View.INVISIBLE }
            // Returning true takes every event, so the up event arrives. A tap moves on when the
            // finger lifts.
            onTouch = { event ->
                if (event?.action == MotionEvent.ACTION_UP) {
                    showNext()
                }
                true
            }
        }
        // Also runs after the last story, since showNext dismisses. The player is freed before
        // onClosed runs.
        setOnDismissListener {
            storyPlayerView.release()
            onClosed()
        }
        // The layers need the frame's size, so the first story waits for the first layout.
        layersLayout.doOnLayout { it.post { show(index) } }
    }

    private fun show(storyIndex: Int) {
        index = storyIndex
        // storyIndex must be a valid index of group.stories.
        val story = group.stories[storyIndex]
        storyPlayerView.load(group, storyIndex)
        showLayers(story)
    }

    private fun showNext() {
        // The story shown counts as seen once the user moves on from it.
        group.stories[index].hasSeen = true
        // Saved at every step, so the seen state survives the screen being dismissed.
        store.saveSeenState()
        // After the last story the screen closes instead of wrapping around.
        if (index + 1 < group.stories.size) {
            show(index + 1)
        } else {
            dismiss()
        }
    }

    private fun showLayers(story: PeltedorItem) {
        layersLayout.removeAllViews()
        // A new factory per story, so its click and reaction handlers refer to this story.
        val factory = WidgetFactory(context, layersLayout).apply {
            onUserActionClick = { openUrl(story.media.actionUrl) }
            onUserReaction = { type, data -> tracker.trackInteract(type, group, story, data) }
        }
        // Null entries and layer types not listed below are skipped.
        story.media.layers?.filterNotNull()?.forEach { item ->
            val view = when (val layer = item.peltedorLayer) {
                is PeltedorTextLayer -> TextLayerView(context).apply { peltedorLayer = layer }
                is ButtonActionLayer -> factory.actionButton.apply { peltedorLayer = layer }
                is SwipeActionLayer -> factory.swipeActionView.apply { bindContent(layer) }
                is EmojiLayer -> factory.reactionLayout.apply { peltedorLayer = layer }
                else -> return@forEach
            }
            factory.views.add(view)
            layersLayout.addView(view)
        }
        // The layers place themselves and build their views in their first measure with the
        // frame's size; one more measure of the whole layer tree takes those in.
        layersLayout.doOnNextLayout {
            forceLayoutTree(it)
            it.requestLayout()
        }
    }

    /**
     * Marks every view of the tree, so each one measures again, not only those whose size spec
     * changed.
     */
    private fun forceLayoutTree(view: View) {
        view.forceLayout()
        (view as? ViewGroup)?.children?.forEach { forceLayoutTree(it) }
    }

    /**
     * A null address, for a story without an action, does nothing.
     */
    private fun openUrl(url: String?) {
        if (url != null) {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}
