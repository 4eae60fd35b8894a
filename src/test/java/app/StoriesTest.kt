/*
 * Robolectric tests of the stories library, run against the local server that the base class
 * starts for each test. They cover fetching and decoding groups, the seen state and how it orders
 * groups, the cached list, error texts, the group list views and their theme, progress-bar color
 * notifications, opening a group, the HTML cache and the public model. Each result arrives through
 * a callback, so each test blocks in waitUntil until a callback has set a local variable, and only
 * then asserts. Several tests stop or replace the server partway through, so a later result can
 * only come from a cache or must fail.
 */
package app

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import app.html.cache.HtmlCache
import app.peltedor.data.ButtonActionLayer
import app.peltedor.data.EmojiLayer
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorMediaItem
import app.peltedor.data.PeltedorTextLayer
import app.peltedor.data.StoryGroupStore
import app.peltedor.data.SwipeActionLayer
import app.peltedor.ui.player.BasePlayerView
import app.peltedor.ui.player.VideoView
import app.story.core.ui.avatar.AvatarView
import app.story.style.StoryStyleColors
import app.story.style.StoryStyleListener
import com.appsamurai.peltedor.R
import com.appsamurai.peltedor.Story
import com.appsamurai.peltedor.StoryMedia
import com.appsamurai.peltedor.StoryType
import com.android.volley.NetworkDispatcher
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class StoriesTest : StoriesTestBase() {

    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Runs a fetch that has to fail: the success callback fails the test, and the text handed to
     * onError is returned once it is set. If neither callback runs, waitUntil times out after ten
     * seconds.
     */
    private fun fetchError(token: String): String {
        var error: String? = null
        StoryGroupStore(context, token).fetchStories(false, { fail("fetched $it") }, { error = it })
        waitUntil { error != null }
        return error!!
    }

    @Test
    fun fetchDecodesEveryLayerKindAndOrdersPinnedThenByOrderWithoutEmptyGroups() {
        // The expected order is Featured, Haberler, Kampanyalar, and the layer checks below index
        // into the third group's stories.
        val groups = fetch(StoryGroupStore(context, "demo"))

        assertEquals(listOf("Featured", "Haberler", "Kampanyalar"), groups.map { it.title })
        val sale = groups[2].stories
        val text = sale[0].media.layers!![0]!!.peltedorLayer as PeltedorTextLayer
        assertEquals(Color.parseColor("#80000000"), text.textSpanColor.value)
        assertTrue(sale[0].media.layers!![1]!!.peltedorLayer is ButtonActionLayer)
        assertTrue(sale[1].media.layers!![0]!!.peltedorLayer is SwipeActionLayer)
        // The fourth story's layer list holds exactly one null entry, rather than being empty or
        // null itself.
        assertEquals(listOf(null), sale[3].media.layers)
        assertTrue(groups[0].stories[0].media.layers!![0]!!.peltedorLayer is EmojiLayer)
        assertEquals("Büyük Fırsat", sale[2].media.data!![0].value)

        // Stored media reads back with the same layers.
        val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
        // Round trip: each media item is written to a string and parsed back with the same lenient
        // configuration, and it must equal the original. A field that serialization drops or
        // alters makes the equality fail.
        groups.flatMap { it.stories }.map { it.media }.forEach { media ->
            assertEquals(media, json.parse(PeltedorMediaItem.serializer(), json.stringify(PeltedorMediaItem.serializer(), media)))
        }
    }

    @Test
    fun seenStoriesAreKeptAndTheirGroupGoesAfterTheUnseenOnes() {
        val store = StoryGroupStore(context, "demo")
        // Only the stories are flagged here. The second store is a new instance, so these flags
        // can reach it only through what saveSeenState writes.
        fetch(store).first { it.title == "Haberler" }.stories.forEach { it.hasSeen = true }
        store.saveSeenState()

        val again = fetch(StoryGroupStore(context, "demo"))
        // The seen group moves from second place to last, while the other two keep their order.
        assertEquals(listOf("Featured", "Kampanyalar", "Haberler"), again.map { it.title })
        // The group's own flag is expected to be true once every one of its stories is seen, and
        // the story flags come back from storage.
        assertTrue(again[2].hasSeen && again[2].stories[0].hasSeen)
        assertFalse(again[1].hasSeen)
    }

    @Test
    fun useCacheGivesTheLastListWithoutTheNetwork() {
        val store = StoryGroupStore(context, "demo")
        // Before any network fetch, the cache gives an empty list rather than an error.
        assertEquals(emptyList<PeltedorGroupItem>(), fetch(store, useCache = true))
        // This first real fetch fills the cache and sets up the store's request queue, so the
        // thread count taken next is a baseline.
        fetch(store)
        // A refresh reuses the store's request queue and starts no more dispatcher threads.
        val dispatchers = Thread.getAllStackTraces().keys.count { it is NetworkDispatcher }
        val groups = fetch(store)
        assertEquals(dispatchers, Thread.getAllStackTraces().keys.count { it is NetworkDispatcher })
        // With the server stopped, only the cache can answer, and assertSame requires the very
        // list object from the last fetch, not a copy.
        server.stop()
        assertSame(groups, fetch(store, useCache = true))
    }

    @Test
    fun failuresReachOnErrorWithAText() {
        // A token the server has no data for ends in the generic network message.
        assertEquals("Network error has occurred.", fetchError("unknown"))

        // A media item without its url can't be decoded.
        folder.newFolder("stories")
        // This group's only story has a media object with an action_url but no url, so decoding
        // has to fail. The server below serves this folder, so the token "bad" is expected to
        // reach this file.
        folder.newFile("stories/bad.json").writeText("""[{"group_id": 1, "title": "t", "media_host": "h",
            "icon_image_url": "i", "order": 0, "stories": [{"story_id": 1, "duration": 1, "title": "s",
            "order": 0, "type": 1, "media": {"action_url": "a"}}]}]""")
        server.stop()
        // serve also points Constants.baseUrl at the new server's port, so the next fetch goes
        // there.
        server = serve(folder.root)
        assertEquals("Unexpected error has occurred. Data couldn't be decoded.", fetchError("bad"))

        server.stop()
        // With no server listening, the error text carries the exception's class name.
        assertTrue(fetchError("demo").contains("ConnectException"))
    }

    @Test
    fun listShowsEachGroupWithTitleIconRingAndPinAndFollowsColorChanges() {
        val activity = startExample()
        val items = groupViews(activity)
        val icons = items.map { it.findViewById<FrameLayout>(R.id.peltedor_icon)!!.getChildAt(0) as AvatarView }
        // Only the first item's theme is changed further down, yet every icon is checked, so the
        // items are expected to share this one theme object and react to it.
        val theme = items[0].peltedorTheme

        assertEquals(listOf("Featured", "Haberler", "Kampanyalar"), items.map { it.peltedorGroupItem!!.title })
        // Only Featured shows its pin. The others are INVISIBLE rather than GONE, so they keep the
        // pin's space.
        assertEquals(listOf(View.VISIBLE, View.INVISIBLE, View.INVISIBLE), items.map { it.findViewById<View>(R.id.pin_icon)!!.visibility })
        // Icons load asynchronously, so the border is only compared once every icon has its
        // drawable.
        waitUntil { icons.all { it.drawable != null } }
        assertArrayEquals(theme.storyGroupIconBorderColorNotSeen, icons[0].borderColor)

        theme.storyGroupIconBackgroundColor = Color.RED
        theme.storyGroupIconBorderColorNotSeen = arrayOf(Color.BLUE)
        assertTrue(icons.all { it.avatarBackgroundColor == Color.RED && it.borderColor.contentEquals(arrayOf(Color.BLUE)) })
    }

    @Test
    fun progressBarColorsNotifyOnlyOnARealChange() {
        val colors = StoryStyleColors()
        var styleChanges = 0
        var barChanges = 0
        colors.listeners.add(object : StoryStyleListener {
            override fun onStyleChanged() {
                styleChanges++
            }

            override fun onProgressBarColorChanged() {
                barChanges++
            }
        })

        // An array that is equal in content but is a new object sends no notice, so the bar colors
        // are compared by content, not identity.
        colors.peltedorItemProgressBarColor = colors.peltedorItemProgressBarColor.copyOf()
        assertEquals(0, barChanges)
        colors.peltedorItemProgressBarColor = arrayOf(Color.RED, Color.BLUE)
        assertEquals(1, barChanges)
        // Assigning the text color its own value still counts as one style change.
        colors.storyGroupTextColor = colors.storyGroupTextColor
        assertEquals(1, styleChanges)
    }

    @Test
    fun selectingAGroupTracksItAndOpensItAtItsFirstUnseenStory() {
        val preferences = context.getSharedPreferences("stryly-seen-state", 0)
        // The seen flag is stored under "groupId_storyId". commit writes it synchronously, before
        // the activity starts and reads the preferences.
        preferences.edit().putBoolean("101_1001", true).commit()
        val sale = groupViews(startExample()).first { it.peltedorGroupItem!!.groupId == 101 }

        sale.performClick()

        waitUntil { server.events().isNotEmpty() }
        // The first tracked event is a selection of story 1002, the first story of group 101 not
        // marked seen above.
        assertTrue(server.events()[0].contains("\"type\":\"Selected\""))
        assertTrue(server.events()[0].contains("\"story_id\":1002"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The player view is added after the dialog shows, so the test waits for it. The video
        // player is expected because story 1002 is the group's video.
        waitUntil { find(dialog.window!!.decorView, BasePlayerView::class.java).isNotEmpty() }
        assertTrue(find(dialog.window!!.decorView, BasePlayerView::class.java).single() is VideoView)
    }

    @Test
    fun htmlComesFromMemoryThenPreferencesElseTheServer() {
        val cache = HtmlCache(context)
        var html: String? = null
        // Nothing is cached yet, so this first load must come from the server.
        cache.loadHtml("promo", { html = it }, { fail() })
        waitUntil { html != null }
        // From here on the network can't answer, so each later success has to come from a cache.
        server.stop()

        var again: String? = null
        // Same instance: the page comes from memory.
        cache.loadHtml("promo", { again = it }, { fail() })
        assertEquals(html, again)
        again = null
        // A fresh instance has an empty memory, so the page must come from the preferences.
        HtmlCache(context).loadHtml("promo", { again = it }, { fail() })
        assertEquals(html, again)

        // A new version tag clears what is stored, and the stopped server then fails.
        cache.preferences.edit().putString("stryly-html-version", "1.0.0").commit()
        var failed = false
        // The version tag differs, so the stored pages are dropped and the load goes to the
        // stopped server, which fails.
        HtmlCache(context).loadHtml("promo", { fail() }, { failed = true })
        waitUntil { failed }
        assertFalse(cache.preferences.contains("promo"))
    }

    @Test
    fun publicModelCarriesGroupsStoriesAndMedia() {
        val sale = fetch(StoryGroupStore(context, "demo")).first { it.groupId == 101 }.toStoryGroup()

        // The public id is 2, the group's place in the fetched order, not its groupId 101.
        assertEquals(2, sale.id)
        // The web page and placeholder stories both map to Unknown.
        assertEquals(listOf(StoryType.Image, StoryType.Video, StoryType.Unknown, StoryType.Unknown), sale.stories.map { it.media.type })
        // The story's public id is 0, its index, not its story_id; the media carries the url and
        // action url.
        assertEquals(Story(0, "Yaz İndirimi", StoryMedia(StoryType.Image, "sale.png", "https://www.example.com/sale")), sale.stories[0])
    }
}
