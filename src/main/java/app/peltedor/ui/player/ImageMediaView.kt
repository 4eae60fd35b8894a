/*
 * Shows an image item full-screen, cropped to fill, by loading it with Picasso into a child
 * ImageView. A successful load makes the image visible and calls onSuccess, and a failed one calls
 * onFail. Play and pause do nothing, and release cancels the request and hides the image.
 */
package app.peltedor.ui.player

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorItem
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

internal class ImageMediaView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BasePlayerView(context, attrs, defStyleAttr) {
    private val imageView: ImageView by lazy {
        ImageView(context, attrs, defStyleAttr).apply {
            setBackgroundColor(Color.BLACK)
            isEnabled = false
        }
    }

    /**
     * addView with a width and height gives the child RelativeLayout.LayoutParams, which is why
     * the cast to LayoutParams holds.
     */
    init {
        addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val layoutParams = imageView.layoutParams as LayoutParams
        layoutParams.addRule(CENTER_IN_PARENT, TRUE)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        imageView.layoutParams = layoutParams
    }

    override fun release() {
        Picasso.get().cancelRequest(imageView)
        imageView.visibility = View.INVISIBLE
    }

    override fun play() {
        // Intentionally Left Blank
    }

    override fun pause() {
        // Intentionally Left Blank
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // If onTouch is unset or returns null, the event goes to the default handling.
        return onTouch?.invoke(event) ?: super.onTouchEvent(event)
    }

    override fun load(storyGroup: PeltedorGroupItem, story: PeltedorItem) {
        // The URL is mediaHost and media.url joined with no separator; onSuccess gets null because
        // an image has no duration.
        Picasso.get()
            .load(storyGroup.mediaHost + story.media.url)
            .into(imageView, object : Callback {
                override fun onSuccess() {
                    imageView.visibility = View.VISIBLE
                    onSuccess?.invoke(null)
                }

                override fun onError(e: Exception?) {
                    onFail?.invoke()
                }
            })
    }
}
