/*
 * Forwards a tap on one emoji to its ReactionLayout, which reports and animates it.
 */
package app.story.ui.reaction

import android.view.View

internal class ReactionClickListener(private val reaction: String, val layout: ReactionLayout): View.OnClickListener {
    override fun onClick(v: View) {
        layout.playReaction(reaction)
    }
}
