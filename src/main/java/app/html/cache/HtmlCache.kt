package app.html.cache

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.story.core.data.config.Constants
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley

/**
 * This class is responsible for received html caching operation.
 */
class HtmlCache(private val context: Context) {

    /**
     * Received html key/value pairs stored in to Shared Preferences.
     */
    val preferences: SharedPreferences by lazy {
        context.getSharedPreferences(
            "stryly-html-cache",
            Context.MODE_PRIVATE
        )
    }

    /**
     * Loaded html key/value pairs are stored in to memory cache for same session usages.
     */
    val memoryCache by lazy {
        LinkedHashMap<String, String>()
    }

    /**
     * Html version tag; stored html is cleared when it changes.
     */
    private val version: String by lazy {
        "1.1.0"
    }

    /**
     * Load same html for same version from memory or disk for faster html usage,
     * otherwise fetch it from the network.
     */
    fun loadHtml(
        html: String,
        onLoaded: (html: String) -> Unit,
        onError: () -> Unit
    ) {
        // A memory hit returns before the version check, so entries loaded earlier in this session
        // survive a version change until the process restarts.
        memoryCache[html]?.let {
            onLoaded.invoke(it)
            return
        }

        val storedVersion = preferences.getString("stryly-html-version", null)
        // A missing stored version also differs from the current one, so a first run clears the
        // file and records the version.
        if (version != storedVersion) {
            // The clear and the new version tag go in one edit, so wiping the old entries and
            // recording the version are applied together.
            preferences.edit {
                clear()
                putString("stryly-html-version", version)
                apply()
            }
        }

        val savedHtml = preferences.getString(html, null)
        if (savedHtml != null) {
            memoryCache[html] = savedHtml
            onLoaded.invoke(savedHtml)
            return
        }

        // The html key is put into the URL template and also used as the cache key, so one key
        // maps to one URL.
        val htmlUrl = Constants.stRichText.replace("{html}", html, false)
        val request = StringRequest(Request.Method.GET, htmlUrl,
            Response.Listener<String> { response ->
                memoryCache[html] = response
                preferences.edit {
                    putString(html, response)
                    apply()
                }
                onLoaded.invoke(response)
            },
            Response.ErrorListener {
                onError.invoke()
            })

        // Volley's own HTTP cache is turned off because responses are kept in memory and
        // preferences here.
        request.setShouldCache(false)
        // One request queue serves every cache, as a cache is made for each story screen.
        (requestQueue ?: Volley.newRequestQueue(context).also { requestQueue = it }).add(request)
    }

    private companion object {
        var requestQueue: RequestQueue? = null
    }
}
