/*
 * Shows an HTML story in a WebView. load fetches the page through htmlCache, fills in the
 * media.data keys and loads it as a data document with a JavaScript bridge. The page reports back
 * through JsBridge.eventReceived: "ready" pauses the page, then shows the WebView and reports the
 * duration, and "redirect" passes a URL to onClick. Messages to the page go through sendEvent,
 * which posts a javascript: URL that calls the page's eventReceived function. The WebView stays
 * invisible from load until "ready", and again after release, which also clears the content and
 * removes the bridge.
 */
package app.peltedor.ui.player

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.RelativeLayout
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorItem
import app.html.cache.HtmlCache
import app.peltedor.util.Logs
import org.json.JSONObject
import kotlin.math.roundToLong

@SuppressLint("SetJavaScriptEnabled", "AddJavascriptInterface", "ViewConstructor")
internal class WebPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,

    private val htmlCache: HtmlCache,
) : BasePlayerView(context, attrs, defStyle) {

    /**
     * Set by StoryPlayerView. A "redirect" event arriving before it is set throws.
     */
    internal lateinit var onClick: (url: String?) -> Unit

    private val webView: PlayerWebView by lazy {
        // The init block reads webView, so the lazy value is built during construction.
        PlayerWebView(context, attrs, defStyle).also {
            it.webViewClient = PlayerWebViewClient()
            it.webChromeClient = PlayerChromeClient()

            // settings
            it.settings.mediaPlaybackRequiresUserGesture = false
            it.settings.javaScriptEnabled = true
            it.settings.cacheMode = WebSettings.LOAD_DEFAULT
            it.settings.builtInZoomControls = false
            it.settings.loadsImagesAutomatically = true
            it.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            it.setBackgroundColor(Color.BLACK)
        }
    }

    init {
        addView(webView, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)

        // center web view
        val layoutParams = webView.layoutParams as RelativeLayout.LayoutParams
        // The rule keeps the WebView centered if it ends up smaller than this view.
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE)
        webView.layoutParams = layoutParams
    }

    override fun load(storyGroup: PeltedorGroupItem, story: PeltedorItem) {
        val url = story.media.url
        if (url != null) {
            // Every media.data key is replaced by its value in the fetched HTML, in list order. A
            // later value that contains an earlier key is not replaced again.
            htmlCache.loadHtml(url, { html ->
                var page = html
                (story.media.data ?: arrayListOf()).forEach { item ->
                    page = page.replace(item.key, item.value)
                }

                webView.visibility = View.INVISIBLE
                // The bridge is registered under the name "Native" before content loads; release
                // removes it again, so each load adds it afresh.
                webView.addJavascriptInterface(JsBridge(), "Native")
                // With a null base URL the document base defaults to about:blank, so relative
                // paths in the HTML are not resolved against url.
                webView.loadDataWithBaseURL(null, page, "text/html", "UTF-8", null)
            }, { onFail?.invoke() })
        } else {
            // A story with no media URL fails right away and loads nothing.
            onFail?.invoke()
        }
    }

    override fun pause() {
        sendEvent("pause")
    }

    override fun release() {
        webView.removeJavascriptInterface("Native")
        // Loading an empty document clears the previous page so its content and scripts stop.
        webView.loadDataWithBaseURL(null, "", "text/html", "UTF-8", null)
        webView.visibility = View.INVISIBLE
    }

    override fun play() {
        sendEvent("resume")
    }

    override fun isPlayable(): Boolean {
        return true
    }

    inner class PlayerWebView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0,
    ) : WebView(context, attrs, defStyle) {

        override fun onTouchEvent(event: MotionEvent?): Boolean {
            // The onTouch result is ignored, and the WebView still handles every event itself.
            onTouch?.let { it(event) }
            return super.onTouchEvent(event)
        }
    }

    inner class PlayerChromeClient : WebChromeClient() {}

    inner class PlayerWebViewClient : WebViewClient() {

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // This callback fires for any resource that fails, not only the main page, so one
            // broken image is enough to report onFail.
            onFail?.let { it() }
        }
    }

    inner class JsBridge {

        @JavascriptInterface
        fun eventReceived(eventType: String, parameters: String) {
            // Bridge methods run on a WebView background thread. Parameters that are not valid
            // JSON make this throw JSONException there.
            val data = JSONObject(parameters)

            when (eventType) {
                "ready" -> {
                    // The page is paused as soon as it is ready, so it stays still until play
                    // sends "resume".
                    sendEvent("pause")

                    // Native View related functions can be called only at main thread.
                    Handler(context.mainLooper).post {
                        webView.visibility = View.VISIBLE
                        onSuccess?.let {
                            // The page reports videoDuration in seconds as a JSON number, whole or
                            // not; anything else gives a null duration. For example, 12.3456
                            // becomes 12346 ms.
                            val duration = (data.opt("videoDuration") as? Number)?.toDouble()
                            it(duration?.let { (it * 1000).roundToLong() })
                        }
                    }
                }

                "redirect" -> {
                    // If the url key is missing, onClick gets null.
                    onClick(if (data.has("url")) data.optString("url") else null)
                }

                else -> {
                    // Unknown event types are only logged.
                    Logs.logger.debug("eventReceived $eventType $parameters")
                }
            }
        }
    }

    private fun sendEvent(eventName: String, parameters: JSONObject? = null) {
        // With no parameters, sendEvent("pause") builds javascript:eventReceived('pause', '{}').
        val script = "javascript:eventReceived('$eventName', '${(parameters ?: "{}").toString()}')"
        // The call is posted to the main thread because the WebView must be touched there, and
        // JsBridge calls this from its background thread.
        post { webView.loadUrl(script) }
    }
}
