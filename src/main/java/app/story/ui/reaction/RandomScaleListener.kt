/*
 * Gives its emoji view a random uniform scale between 1 and 3 each time the attached animation
 * starts; the other callbacks do nothing.
 */
package app.story.ui.reaction

import android.animation.Animator
import androidx.emoji.widget.EmojiTextView
import kotlin.random.Random

internal class RandomScaleListener(val view: EmojiTextView) : Animator.AnimatorListener {
	override fun onAnimationStart(animation: Animator) {
		val randomScale = Random.nextDouble(
			1.0,
			3.0
		)

		// The same value on both axes keeps the emoji's proportions; ResetOnEndListener sets it
		// back to 1.
		view.scaleX = randomScale.toFloat()
		view.scaleY = randomScale.toFloat()
	}

	override fun onAnimationRepeat(animation: Animator) {
	}

	override fun onAnimationEnd(animation: Animator) {
	}

	override fun onAnimationCancel(animation: Animator) {
	}
}
