/*
 * Builds one JSON event per call of trackInteract and posts it to the tracking endpoint through a
 * Volley queue; success and failure are only logged.
 */
package app.story.core.tracking

import android.content.Context
import app.peltedor.data.ApiUrls
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorItem
import app.peltedor.util.Logs
import app.peltedor.util.RequestParams
import app.story.data.ReactionType
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.Volley
import org.json.JSONObject

/**
 * Sends the user's interactions with the stories of a token to the stories server.
 */
internal class PeltedorTracker(
    private val context: Context,
    private val peltedorId: String
) {

    /**
     * Created on the first tracked event, then shared by every later request of this tracker.
     */
    private val requestQueue by lazy {
        Volley.newRequestQueue(context)
    }

    fun trackInteract(
        type: ReactionType,
        group: PeltedorGroupItem,
        story: PeltedorItem,
        data: Map<String, *> = emptyMap<String, Any>()
    ) {
        // Starts from the app and device fields of RequestParams, then adds the token, the
        // reaction's name and the group and story ids.
        val event = JSONObject(RequestParams.getRequestParams(context))
            .put("token", peltedorId)
            .put("type", type.name)
            .put("group_id", group.groupId)
            .put("story_id", story.storyId)
        // Extra data goes in last, so a key equal to one of the fields above replaces that field.
        data.forEach { (key, value) -> event.put(key, value) }

        val request = JsonObjectRequest(Request.Method.POST, ApiUrls.Endpoints.trackingUrl, event,
            Response.Listener<JSONObject> {
                Logs.logger.debug("tracked $event")
            },
            Response.ErrorListener { error ->
                Logs.logger.debug("tracking failed: ${error.localizedMessage}")
            })
        // Volley's response cache is turned off for this event.
        request.setShouldCache(false)
        requestQueue.add(request)
    }
}
