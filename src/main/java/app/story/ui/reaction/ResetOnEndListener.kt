/*
 * Returns a floating emoji view to its starting state when its animation ends, ready for the next
 * reaction: scale 1, alpha 1, and y at the layout's measured height.
 */
package app.story.ui.reaction

import android.animation.Animator
import androidx.emoji.widget.EmojiTextView
import kotlin.jvm.internal.Ref

internal class ResetOnEndListener(
	val view: EmojiTextView,
	val layout: ReactionLayout,
	counter: Ref.IntRef,
	animators: MutableList<Animator>
) : Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator) {
	}

	override fun onAnimationRepeat(animation: Animator) {
	}

	/**
	 * Setting y directly puts the view back at the bottom, wherever the animation left it.
	 */
	override fun onAnimationEnd(animation: Animator) {
		view.scaleX = 1.0f
		view.scaleY = 1.0f
		view.y = layout.measuredHeight.toFloat()
		view.alpha = 1.0f
	}

	override fun onAnimationCancel(animation: Animator) {
	}
}
