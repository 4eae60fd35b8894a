/*
 * Shows a right-aligned, vertically centered column of selectable emojis from an EmojiLayer. When
 * one is tapped, copies of it float up over the parent. The init block builds the rounded column
 * container. The first measure pass with non-zero sizes fills the column from peltedorLayer and
 * adds a row of floating emoji views to the parent FrameLayout. A tap reaches playReaction through
 * ReactionClickListener; it reports the choice, disables the column, and runs one staggered
 * animation per floating view, which RandomScaleListener and ResetOnEndListener scale and restore.
 */
package app.story.ui.reaction

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.core.view.children
import androidx.emoji.text.EmojiCompat
import androidx.emoji.widget.EmojiTextView
import app.story.data.ReactionType
import app.peltedor.data.EmojiLayer
import com.appsamurai.peltedor.R
import kotlin.jvm.internal.Ref

internal class ReactionLayout(context: Context) : RelativeLayout(context) {
	/**
	 * Read in the first completed measure pass, so it must be set before this layout is measured
	 * inside a FrameLayout parent.
	 */
	lateinit var peltedorLayer: EmojiLayer
	/**
	 * Called by playReaction with ReactionClicked and the emoji under the activity key; it must be
	 * set before the first tap.
	 */
	internal lateinit var onUserReaction: (ReactionType, Map<String, *>) -> Unit
	private val emojiContainer = LinearLayout(context)
	/**
	 * The floating views, which are added to the parent FrameLayout rather than to this layout;
	 * playReaction indexes them 0 until emojiCount.
	 */
	private val emojiViews: MutableList<EmojiTextView> = mutableListOf()
	/**
	 * Set once the emojis are built, so later measure passes do not rebuild them.
	 */
	private var laidOut = false

	/**
	 * Lets playReaction ignore taps on the column while a reaction animates.
	 */
	private fun setEmojisClickable(isClickable: Boolean) {
		emojiContainer.children.forEach {
			it.isClickable = isClickable
		}
	}

	/**
	 * Number of floating views and the divisor for their horizontal spacing.
	 */
	private val emojiCount = 20

	override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec)
		if (laidOut) {
			return
		}

		if (measuredWidth == 0 || measuredHeight == 0) {
			return
		}

		(parent as? FrameLayout)?.let { parent ->
			if (parent.measuredWidth == 0 || parent.measuredHeight == 0) {
				return
			}

			laidOut = true
			val parentWidth = parent.measuredWidth
			val parentHeight = parent.measuredHeight
			emojiContainer.removeAllViews()
			// The cast holds because init sets a GradientDrawable as the container background.
			val backgroundDrawable = emojiContainer.background as GradientDrawable
			backgroundDrawable.setColor(peltedorLayer.backgroundColor.value)

			for (emoji in peltedorLayer.emojis) {
				val emojiSelectableView = EmojiTextView(context).apply {
					setTextColor(Color.BLACK)
					layoutParams =
						RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT
						).apply {
							addRule(RelativeLayout.CENTER_VERTICAL)
							addRule(RelativeLayout.ALIGN_PARENT_END)
						}

					// EmojiCompat.get() requires EmojiCompat to have been initialized before this
					// point.
					text = EmojiCompat.get().process(emoji)

					setBackgroundColor(Color.TRANSPARENT)
					setTextSize(TypedValue.COMPLEX_UNIT_PX, context.resources.getDimension(R.dimen.st_emoji_size))

					setOnClickListener(
						ReactionClickListener(
							reaction = emoji,
							layout = this@ReactionLayout
						)
					)
				}

				emojiContainer.addView(emojiSelectableView)
			}

			for (view in emojiViews) {
				removeView(view)
			}
			emojiViews.clear()

			// Spreads the views evenly across the parent: a 1080 px parent gives 54 px steps, so x
			// runs 0, 54, up to 1026.
			val spaceBetweenViews = parentWidth / emojiCount.toFloat()

			// Floating emojis placed along the bottom edge of the parent, animated on reaction
			for (i in 0 until emojiCount) {
				val emojiView = EmojiTextView(context).apply {
					setTextColor(Color.BLACK)
					layoutParams =
						FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT
						)
					setBackgroundColor(Color.TRANSPARENT)
					// Each view starts at the parent's bottom edge with empty text until
					// playReaction fills it.
					y = parentHeight.toFloat()
					x = spaceBetweenViews * i
				}
				emojiViews.add(emojiView)
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// Elevation 1 draws these views above parent children left at elevation 0.
					emojiView.elevation = 1.0f
				}

				(this.parent as? FrameLayout)?.addView(emojiView)
			}
		}
	}

	fun playReaction(emoji: String) {
		onUserReaction(ReactionType.ReactionClicked, mapOf("activity" to emoji))
		// Column taps stay disabled until the whole animator set ends.
		setEmojisClickable(false)
		for (view in emojiViews) {
			view.text = EmojiCompat.get().process(emoji)
		}

		// Shuffling the indices randomizes the order in which the views rise.
		val shuffled = (0 until emojiCount).shuffled()

		val set = AnimatorSet()
		val animators = mutableListOf<Animator>()
		val counter = Ref.IntRef()
		counter.element = 0
		for (index in shuffled) {
			val view = emojiViews[index]
			// Each view animates translationY from its current value to half this layout's height,
			// fading to transparent over 1500 ms.
			val moveAlphaAnimator = ObjectAnimator.ofPropertyValuesHolder(
				view,
				PropertyValuesHolder.ofFloat(
					View.TRANSLATION_Y,
					measuredHeight.toFloat() / 2
				),
				PropertyValuesHolder.ofFloat(View.ALPHA, 0.0f)
			).setDuration(
				1500
			)

			moveAlphaAnimator.addListener(
				ResetOnEndListener(
					view = view,
					layout = this,
					counter = counter,
					animators = animators
				)
			)

			moveAlphaAnimator.addListener(RandomScaleListener(view))
			// The delay follows the shuffled position, n × 75 ms: with 20 views the last starts at
			// 1425 ms, and the set ends after about 2925 ms.
			moveAlphaAnimator.startDelay = (counter.element++ * 75).toLong()

			animators.add(moveAlphaAnimator)
		}

		// One shared set means a single end callback re-enables the column after the last view
		// finishes.
		set.playTogether(animators)
		set.start()
		set.addListener(
			object : Animator.AnimatorListener {
				override fun onAnimationStart(animation: Animator) {
				}

				override fun onAnimationRepeat(animation: Animator) {
				}

				override fun onAnimationEnd(animation: Animator) {
					setEmojisClickable(true)
				}

				override fun onAnimationCancel(animation: Animator) {
				}
			}
		)
	}

	/**
	 * Runs after the property initializers above, so emojiContainer already exists here.
	 */
	init {
		emojiContainer.apply {
			layoutParams = RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT
			).apply {
				addRule(RelativeLayout.CENTER_VERTICAL)
				addRule(RelativeLayout.ALIGN_PARENT_END)
			}
			orientation = LinearLayout.VERTICAL
			setPadding(
				context.resources.getDimension(R.dimen.st_emoji_selectable_padding).toInt(),
				context.resources.getDimension(R.dimen.st_emoji_selectable_padding).toInt(),
				context.resources.getDimension(R.dimen.st_emoji_selectable_padding).toInt(),
				context.resources.getDimension(R.dimen.st_emoji_selectable_padding).toInt()
			)
			showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE
			dividerDrawable = ContextCompat.getDrawable(context, R.drawable.st_shape)
			isClickable = true
			// The eight values give x and y radii of 20 px for each of the four corners; onMeasure
			// later recolors this drawable.
			background = GradientDrawable().apply {
				cornerRadii = floatArrayOf(
					20f, 20f, 20f, 20f,
					20f, 20f, 20f, 20f,
				)
			}
			this@ReactionLayout.addView(this)
		}

		// Fills the parent, with a right margin that keeps the column a fixed distance from the
		// right edge.
		layoutParams = FrameLayout.LayoutParams(
			FrameLayout.LayoutParams.MATCH_PARENT,
			FrameLayout.LayoutParams.MATCH_PARENT
		).apply {
			rightMargin = context.resources.getDimension(R.dimen.st_emoji_right_margin)
				.toInt()
		}
		setBackgroundColor(Color.TRANSPARENT)
		// Not clickable, so taps outside the column reach the views below.
		isClickable = false
	}
}
