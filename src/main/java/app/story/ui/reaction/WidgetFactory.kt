/*
 * Builds each reaction widget on first access and passes it the callback it needs. The lambdas are
 * copied when a lazy view is built. So onUserReaction or onUserActionClick must be assigned before
 * the first access of the view that uses it, and later reassignment does not reach an existing
 * view.
 */
package app.story.ui.reaction

import android.content.Context
import android.view.View
import android.widget.FrameLayout
import app.story.data.ReactionType

internal class WidgetFactory(private val context: Context, private val layout: FrameLayout) {
	lateinit var onUserReaction: (ReactionType, Map<String, *>) -> Unit
	lateinit var onUserActionClick: () -> Unit

    val views: MutableList<View> = mutableListOf()

	val swipeActionView: SwipeActionView by lazy {
		SwipeActionView(context).apply {
			this.onUserActionClick = this@WidgetFactory.onUserActionClick
		}
	}

	val actionButton: ActionButton by lazy {
		ActionButton(context).apply {
			this.onUserActionClick = this@WidgetFactory.onUserActionClick
		}
	}

	val reactionLayout: ReactionLayout by lazy {
		ReactionLayout(context).apply {
			this.onUserReaction = this@WidgetFactory.onUserReaction
		}
	}
}
