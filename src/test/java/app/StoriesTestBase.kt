package app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.StoryGroupStore
import app.story.core.data.config.Constants
import app.ui.list.GroupItemView
import example.StoriesExampleActivity
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import start.Phone
import stubs.server.StoriesServer
import java.io.File
import java.time.Duration

/**
 * The stories server's stand-in on this machine with the library pointed at it, and the example
 * that shows the groups of a token.
 */
abstract class StoriesTestBase {

    lateinit var server: StoriesServer

    val context: Context
        get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        Phone.setUp()
        // This path is relative to the working directory of the test run.
        server = serve(File("stubs/server/data"))
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /**
     * Port 0 picks a free port. The library's base URL is pointed at each new server, so a restart
     * must go through serve.
     */
    fun serve(data: File): StoriesServer = StoriesServer.start(0, data).also { Constants.baseUrl = it.baseUrl() }

    /**
     * Runs the main looper, with real time for the network, until the condition holds.
     */
    fun waitUntil(condition: () -> Boolean) {
        // The limit is ten seconds of real time. Each pass sleeps for real so the network threads
        // can run, then idles the looper by 20 ms of scheduler time.
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }

    /**
     * The groups that the store gives, from the server or with useCache from its last list.
     */
    internal fun fetch(store: StoryGroupStore, useCache: Boolean = false): List<PeltedorGroupItem> {
        var groups: List<PeltedorGroupItem>? = null
        // An error callback fails the test, using its text as the message.
        store.fetchStories(useCache, { groups = it }, { fail(it) })
        waitUntil { groups != null }
        return groups!!
    }

    fun startExample(): Activity {
        val intent = Intent(context, StoriesExampleActivity::class.java).putExtra(StoriesExampleActivity.EXTRA_TOKEN, "demo")
        return Robolectric.buildActivity(StoriesExampleActivity::class.java, intent).setup().get()
    }

    /**
     * The views of that type in the tree of view, view first.
     */
    fun <T : View> find(view: View, type: Class<T>): List<T> =
        listOfNotNull(type.takeIf { it.isInstance(view) }?.cast(view)) +
            if (view is ViewGroup) (0 until view.childCount).flatMap { find(view.getChildAt(it), type) } else emptyList()

    /**
     * The group views of the example's list, once the groups are shown.
     */
    internal fun groupViews(activity: Activity): List<GroupItemView> {
        val list = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as RecyclerView
        // The demo token has three groups, so waiting for three children also waits for the fetch.
        waitUntil { list.childCount == 3 }
        return (0 until list.childCount).map { list.getChildAt(it) as GroupItemView }
    }
}
