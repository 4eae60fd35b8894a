/*
 * Hides the loading indicator when a player reports ready, then passes the duration to the view's
 * onSuccess.
 */
package app.peltedor.ui.player

import android.view.View

internal class PlayerReadyHandler(
    private val view: StoryPlayerView
) : Function1<Long?, Unit> {

    override fun invoke(duration: Long?) {
        view.loadingIndicator.layout.visibility = View.INVISIBLE
        view.onSuccess(duration)
    }
}
