/*
 * Loads story groups by POSTing request parameters with Volley, decodes the returned JSON array
 * into group items and keeps them in memory. Per-story seen flags persist in private shared
 * preferences. fetchStories first saves the current flags, and after a successful decode it
 * reapplies the stored flags to the new items. Groups without stories are dropped, each group is
 * marked seen from its stories, and the list is sorted before onSuccess receives it.
 */
package app.peltedor.data

import android.content.Context
import android.content.SharedPreferences
import app.peltedor.util.RequestParams
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.android.volley.toolbox.Volley
import kotlinx.serialization.builtins.list
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import org.json.JSONArray
import org.json.JSONObject

internal class StoryGroupStore(
    private val context: Context,
    private val peltedorId: String
) {

    /**
     * Last decoded and sorted list; null until a fetch succeeds, and left as it was when decoding
     * throws.
     */
    var stories: List<PeltedorGroupItem>? = null
        private set

    private val storyUrl by lazy {
        ApiUrls.Endpoints.storyGroupsUrl.replace("{token}", peltedorId)
    }

    private val sharedPreferences by lazy {
        context.getSharedPreferences("stryly-seen-state", Context.MODE_PRIVATE)
    }

    private val requestQueue by lazy {
        Volley.newRequestQueue(context)
    }

    fun fetchStories(useCache: Boolean, onSuccess: (List<PeltedorGroupItem>) -> Unit, onError: (String) -> Unit) {
        // With useCache no request is made: the held list, or an empty one, is returned at once.
        if (useCache) {
            onSuccess(stories ?: emptyList())
            return
        }
        // Saving first keeps stories marked seen since the last fetch from being lost when the
        // list is replaced.
        saveSeenState()
        val request = object : JsonArrayRequest(Request.Method.POST, storyUrl, null, Response.Listener<JSONArray> { response ->
            try {
                val json = Json(JsonConfiguration.Stable.copy(ignoreUnknownKeys = true))
                stories = filterEmptyGroups(json.parse(PeltedorGroupItem.serializer().list, response.toString()))
            } catch (e: Exception) {
                onError("Unexpected error has occurred. Data couldn't be decoded.")
                return@Listener
            }
            // Flags are looked up by groupId_storyId, so group 7, story 42 reads key "7_42"; a
            // missing or non-boolean entry counts as unseen.
            sharedPreferences.all.run {
                stories?.forEach {
                    it.stories.forEach { storyItem ->
                        storyItem.hasSeen = get(it.groupId.toString() + "_" + storyItem.storyId) as? Boolean ?: false
                    }
                }
            }
            sortStories()
            onSuccess(stories ?: emptyList())
        }, ErrorCallbackListener(onError)) {
            override fun getBody(): ByteArray {
                // The body is the request parameter map serialized as a JSON object.
                return JSONObject(RequestParams.getRequestParams(context)).toString().toByteArray()
            }

            override fun getHeaders(): MutableMap<String, String> {
                return mutableMapOf(
                    "Content-Type" to "application/json",
                    "Accept" to "application/json"
                )
            }
        }
        // 10000 ms timeout, up to 3 retries, and a backoff multiplier of 1.0, so each retry keeps
        // the same timeout.
        request.retryPolicy = DefaultRetryPolicy(10000, 3, 1.0f)
        request.setShouldCache(false)
        requestQueue.add(request)
    }

    fun saveSeenState() {
        val editor = sharedPreferences.edit()
        with(editor) {
            stories?.forEach {
                it.stories.forEach { storyItem ->
                    if (storyItem.hasSeen) {
                        // Only true flags are written, so a stored seen state is never cleared
                        // here.
                        putBoolean(it.groupId.toString() + "_" + storyItem.storyId, true)
                    }
                }
            }
            apply()
        }
        editor.apply()
    }

    // A group counts as seen when none of its stories is unseen; groups are then ordered by pin, seen state and order.
    private fun sortStories() {
        stories?.forEach { storyGroupItem ->
            storyGroupItem.hasSeen = -1 == storyGroupItem.stories.indexOfFirst { storyItem -> !storyItem.hasSeen }
        }
        // compareBy puts false before true, so pinned groups come first, then unseen ones, then
        // groups by ascending order.
        stories = stories?.sortedWith(
                compareBy<PeltedorGroupItem>(
                    UnpinnedKey,
                    PriorityKey,
                    IndexKey
                )
            )
    }

    /**
     * Null input yields an empty list.
     */
    private fun filterEmptyGroups(list: List<PeltedorGroupItem>?): List<PeltedorGroupItem> {
        return list?.filter {
            it.stories.isNotEmpty()
        } ?: emptyList()
    }

    internal class ErrorCallbackListener(private val onError: (String) -> Unit) : Response.ErrorListener {
        override fun onErrorResponse(error: VolleyError) {
            // Falls back to a generic message when the Volley error carries none.
            onError(error.localizedMessage
                    ?: "Network error has occurred.")
        }
    }

    private object UnpinnedKey : (PeltedorGroupItem) -> Boolean {
        override fun invoke(item: PeltedorGroupItem): Boolean {
            return !item.pinned
        }
    }

    private object PriorityKey : (PeltedorGroupItem) -> Boolean {
        override fun invoke(item: PeltedorGroupItem): Boolean {
            return item.hasSeen
        }
    }

    private object IndexKey : (PeltedorGroupItem) -> Int {
        override fun invoke(item: PeltedorGroupItem): Int {
            return item.order
        }
    }
}
