/*
 * Writes debug messages to the Android log under the tag Peltedor.
 */
package app.peltedor.util

import android.util.Log

internal object Logs {
    val logger = Logger("Peltedor")

    class Logger(private val tag: String) {
        fun debug(message: String) {
            Log.d(tag, message)
        }
    }
}
