package app.peltedor.util

import android.content.Context
import android.os.Build
import java.util.Locale

/**
 * Body of the requests sent to the stories server: which app and device asks.
 */
internal object RequestParams {
    /**
     * A new map on each call, so the values reflect the device at the time of the request.
     */
    fun getRequestParams(context: Context): Map<String, Any> = mapOf(
        "app_id" to context.packageName,
        "platform" to "android",
        "os_version" to Build.VERSION.RELEASE,
        "device" to Build.MODEL,
        "language" to Locale.getDefault().language
    )
}
