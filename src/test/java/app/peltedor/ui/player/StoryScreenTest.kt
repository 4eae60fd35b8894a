/*
 * Robolectric tests of the story player dialog that opens when a group in the example list is
 * clicked. They cover stories advancing on taps, text, button, swipe and reaction layers, layer
 * placement, a video size that arrives early, and the web page player with its JavaScript bridge.
 * openGroup starts the example activity and clicks a group. It keeps the activity in a field,
 * because startedUrl reads started intents from that activity. The other helpers search the
 * dialog's decor view, send taps, and call the bridge object the page would call.
 */
package app.peltedor.ui.player

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.media.MediaPlayer
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import app.StoriesTestBase
import app.html.cache.HtmlCache
import app.peltedor.data.LayerColor
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.StoryGroupStore
import app.story.ui.reaction.ActionButton
import app.story.ui.reaction.SwipeActionView
import app.story.ui.reaction.TextLayerView
import com.appsamurai.peltedor.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import kotlin.math.roundToInt

@RunWith(RobolectricTestRunner::class)
class StoryScreenTest : StoriesTestBase() {

    /**
     * Set by openGroup. startedUrl reads it, so a test has to open a group before asking which URL
     * was started.
     */
    private lateinit var activity: Activity

    private fun openGroup(groupId: Int): Dialog {
        activity = startExample()
        groupViews(activity).first { it.peltedorGroupItem!!.groupId == groupId }.performClick()
        return ShadowDialog.getLatestDialog()
    }

    /**
     * Reified so that callers can write find<T>() on a dialog; it searches from the window's decor
     * view down.
     */
    private inline fun <reified T : View> Dialog.find(): List<T> = find(window!!.decorView, T::class.java)

    /**
     * Null while the next story's player is not attached yet.
     */
    private fun Dialog.player(): BasePlayerView? = find<BasePlayerView>().firstOrNull()

    private fun Dialog.loading(): Boolean = findViewById<View>(R.id.loading_layout)!!.visibility == View.VISIBLE

    // A web page's WebView takes the whole tap, as on a phone.
    private fun tap(player: BasePlayerView) {
        val target = if (player is WebPlayerView) player.getChildAt(0) else player
        // Down and up share one time and one point, near the view's top-left corner, so the pair
        // counts as a tap with no movement.
        val time = SystemClock.uptimeMillis()
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        target.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 1f, 1f, 0))
    }

    private fun fetchGroup(groupId: Int): PeltedorGroupItem = fetch(StoryGroupStore(context, "demo")).first { it.groupId == groupId }

    /**
     * nextStartedActivity takes the started intent off the queue, so each call returns the next
     * one, or null when there is none.
     */
    private fun startedUrl(): String? = shadowOf(activity).nextStartedActivity?.dataString

    /**
     * The page talks to the player through the object registered as "Native" on the WebView child.
     */
    private fun webBridge(player: WebPlayerView) =
        shadowOf(player.getChildAt(0) as android.webkit.WebView).getJavascriptInterface("Native") as WebPlayerView.JsBridge

    @Test
    fun storiesPlayInTurnUntilReadyAndAreSeenAfterwards() {
        val dialog = openGroup(101)
        val players = mutableListOf<String>()
        for (index in 0 until 4) {
            // Each story uses a different player class. The test waits until the dialog shows a
            // class not yet played, and the added null keeps it waiting while no player is
            // attached.
            waitUntil { dialog.player()?.javaClass?.simpleName !in players + null }
            val player = dialog.player()!!
            players.add(player.javaClass.simpleName)
            if (player is WebPlayerView) {
                // The web player stays in loading after its page is loaded and until the page
                // reports "ready" through the bridge.
                waitUntil { shadowOf(player.getChildAt(0) as android.webkit.WebView).lastLoadDataWithBaseURL != null }
                assertTrue(dialog.loading())
                webBridge(player).eventReceived("ready", "{}")
            }
            waitUntil { !dialog.loading() }
            // A tap moves on only once loading is over. After the fourth story, the tap closes the
            // dialog.
            tap(player)
        }

        assertEquals(listOf("ImageMediaView", "VideoView", "WebPlayerView", "Placeholder"), players)
        assertFalse(dialog.isShowing)
        val seen = context.getSharedPreferences("stryly-seen-state", 0)
        // One key per story, in the "groupId_storyId" form, for each of the four played stories.
        assertEquals(setOf("101_1001", "101_1002", "101_1003", "101_1004"), seen.all.keys)
        // The list picks up the group's seen flag after the dialog closes, so the test waits for
        // the redrawn item.
        waitUntil { groupViews(activity).any { it.peltedorGroupItem!!.groupId == 101 && it.peltedorGroupItem!!.hasSeen } }
    }

    @Test
    fun layersOpenTheActionUrlAndAReactionIsTrackedWithThePickerOffUntilItsAnimationEnds() {
        val sale = openGroup(101)
        waitUntil { sale.find<ActionButton>().isNotEmpty() && !sale.loading() }
        assertEquals("Yaz İndirimi", sale.find<TextLayerView>().single().text.toString())
        sale.find<ActionButton>().single().performClick()
        // The button layer starts a view intent for its action URL.
        assertEquals("https://www.example.com/sale", startedUrl())
        // The tap moves on to the second story, which carries the swipe layer.
        tap(sale.player()!!)
        waitUntil { sale.find<SwipeActionView>().isNotEmpty() }
        sale.find<SwipeActionView>().single().actionButton.performClick()
        assertEquals("https://www.example.com/video", startedUrl())
        sale.dismiss()

        val featured = openGroup(102)
        // The reaction picker is found by its shape: a clickable row with three children.
        waitUntil { featured.find<LinearLayout>().any { it.isClickable && it.childCount == 3 } }
        val picker = featured.find<LinearLayout>().first { it.isClickable && it.childCount == 3 }
        picker.getChildAt(1).performClick()
        // Right after a pick, the picker's items stop taking clicks.
        assertFalse(picker.getChildAt(0).isClickable)
        waitUntil { server.events().any { it.contains("ReactionClicked") } }
        // The tracked event names the picked reaction.
        assertTrue(server.events().last().contains("\"activity\":\"😂\""))
        // Clicks come back once the pick's animation has run.
        waitUntil { picker.getChildAt(0).isClickable }
    }

    @Test
    fun layersArePlacedByPercentOfTheirFrameAndEachButtonKeepsItsOwnBackground() {
        val dialog = openGroup(101)
        waitUntil { dialog.find<ActionButton>().isNotEmpty() && dialog.find<ActionButton>()[0].text.isNotEmpty() }
        val frame = dialog.findViewById<FrameLayout>(R.id.layers_layout)!!
        val text = dialog.find<TextLayerView>().single().layoutParams as FrameLayout.LayoutParams
        val button = dialog.find<ActionButton>().single().layoutParams as FrameLayout.LayoutParams

        // The layer's size and margins are fractions of the layers frame. For example, a 1000 by
        // 2000 frame gives the text a width of 800, a start margin of 100 and a top margin of 400.
        assertEquals((frame.width * 0.8f).roundToInt(), text.width)
        assertEquals((frame.width * 0.1f).roundToInt(), text.marginStart)
        assertEquals((frame.height * 0.2f).roundToInt(), text.topMargin)
        assertEquals((frame.width * 0.5f).roundToInt(), button.marginStart)
        assertEquals((frame.height * 0.8f).roundToInt(), button.topMargin)

        val shown = dialog.find<ActionButton>().single()
        val color = (shown.background as GradientDrawable).color!!.defaultColor
        // A second button gets a copy of the layer with a magenta background. The shown button's
        // color has to stay the same, so the buttons can't share one background drawable.
        ActionButton(context).apply {
            peltedorLayer = shown.peltedorLayer.copy(backgroundColor = LayerColor(Color.MAGENTA))
            applyStoryLayer(100, 100)
        }
        assertEquals(color, (shown.background as GradientDrawable).color!!.defaultColor)
    }

    @Test
    fun aVideoSizeReportedBeforeThePlayerIsPreparedIsKept() {
        val group = fetchGroup(101)
        val video = VideoView(context)
        // load creates the MediaPlayer before it is prepared, so the size event below arrives
        // early.
        video.load(group, group.stories[1])
        val player = video.mediaPlayer!!

        // The listener is read by reflection and called directly, as the platform would call it
        // before preparation. The view has to keep 1920 by 1080.
        ReflectionHelpers.getField<MediaPlayer.OnVideoSizeChangedListener>(player, "mOnVideoSizeChangedListener")
            .onVideoSizeChanged(player, 1920, 1080)
        assertEquals(1920 to 1080, video.videoWidth to video.videoHeight)
    }

    @Test
    fun webPageGetsItsDataItemsAndTheBridgeGivesDurationsInMsAndRedirects() {
        val group = fetchGroup(101)
        val player = WebPlayerView(context, htmlCache = HtmlCache(context))
        // The starting values differ from anything the callbacks can pass, null included, so any
        // change shows that a callback ran.
        var duration: Long? = -1
        var redirect: String? = "none"
        player.onSuccess = { duration = it }
        player.onClick = { redirect = it }

        player.load(group, group.stories[2])
        waitUntil { shadowOf(player.getChildAt(0) as android.webkit.WebView).lastLoadDataWithBaseURL != null }
        val page = shadowOf(player.getChildAt(0) as android.webkit.WebView).lastLoadDataWithBaseURL.data
        // The story's data item text must be in the page, along with the sequence %40, and no {{
        // marker may be left from the template.
        assertTrue(page.contains("Büyük Fırsat") && page.contains("%40") && !page.contains("{{"))

        webBridge(player).eventReceived("ready", "{\"videoDuration\": 12.3456}")
        waitUntil { duration != -1L }
        // The duration arrives in seconds and is given in milliseconds, rounded: 12.3456 s is
        // 12345.6 ms, which rounds to 12346.
        assertEquals(12346L, duration)
        duration = -1
        webBridge(player).eventReceived("ready", "{\"videoDuration\": 12}")
        waitUntil { duration != -1L }
        // A whole number of seconds works too: 12 gives 12000.
        assertEquals(12000L, duration)
        webBridge(player).eventReceived("redirect", "{}")
        // A redirect event without a url passes null to onClick.
        assertNull(redirect)
        webBridge(player).eventReceived("redirect", "{\"url\": \"https://www.example.com/x\"}")
        assertEquals("https://www.example.com/x", redirect)
    }
}
