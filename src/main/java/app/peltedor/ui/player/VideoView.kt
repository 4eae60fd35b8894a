/*
 * Plays a video item with MediaPlayer onto an inner SurfaceView that sizes itself to the video's
 * aspect ratio. load builds a new player, wires its prepared, size, error and info listeners,
 * starts asynchronous preparation and attaches the display once a surface exists. release detaches
 * all of that and frees the player. videoWidth and videoHeight are shared by the size listener and
 * the surface's measure pass, with -1 meaning no size reported yet.
 */
package app.peltedor.ui.player

import android.content.Context
import android.graphics.Color
import android.media.MediaPlayer
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import app.peltedor.data.PeltedorGroupItem
import app.peltedor.data.PeltedorItem

internal class VideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : BasePlayerView(context, attrs, defStyleAttr) {
    private val surfaceView: VideoSurfaceView by lazy {
        VideoSurfaceView(context, attrs, defStyleAttr).apply {
            isEnabled = false
        }
    }

    internal lateinit var onBufferStart: () -> Unit
    internal lateinit var onBufferEnd: () -> Unit

    /**
     * load creates a new player and overwrites this reference, so release must run before the
     * next load.
     */
    var mediaPlayer: MediaPlayer? = null
    var videoWidth: Int = 0
    var videoHeight: Int = 0
    /**
     * Kept so release can remove the same callback instance that load added.
     */
    private var surfaceCallback: SurfaceHolder.Callback? = null

    init {
        addView(surfaceView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        val layoutParams = surfaceView.layoutParams as LayoutParams
        layoutParams.addRule(CENTER_IN_PARENT, TRUE)
        surfaceView.layoutParams = layoutParams
        // -1 marks an unknown size, so the size listener accepts the first report and onMeasure
        // falls back to default sizing.
        videoWidth = -1
        videoHeight = -1
    }

    override fun pause() {
        // Both act on whatever player the last load created and do nothing while mediaPlayer is
        // null.
        mediaPlayer?.pause()
    }

    override fun play() {
        mediaPlayer?.start()
    }

    override fun release() {
        // Listeners are cleared first so a player being torn down can no longer reach onSuccess,
        // onFail or the buffering callbacks.
        mediaPlayer?.setOnPreparedListener(null)
        mediaPlayer?.setOnErrorListener(null)
        mediaPlayer?.setOnVideoSizeChangedListener(null)
        mediaPlayer?.setOnInfoListener(null)
        surfaceView.holder.removeCallback(surfaceCallback)
        surfaceView.setBackgroundColor(Color.BLACK)
        // stop is only called while playing. reset then release frees the player, and nulling the
        // field turns play and pause into no-ops.
        if (true == mediaPlayer?.isPlaying) {
            mediaPlayer?.stop()
        }
        mediaPlayer?.reset()
        mediaPlayer?.release()
        mediaPlayer = null
        // Resetting the size to -1 lets the next video's size listener record its own dimensions.
        videoWidth = -1
        videoHeight = -1
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return onTouch?.invoke(event) ?: super.onTouchEvent(event)
    }

    override fun load(storyGroup: PeltedorGroupItem, story: PeltedorItem) {
        mediaPlayer = MediaPlayer()
        mediaPlayer?.setVolume(1.0F, 1.0F)
        mediaPlayer?.setDataSource(storyGroup.mediaHost + story.media.url)
        mediaPlayer?.setOnPreparedListener(object : MediaPlayer.OnPreparedListener {
            override fun onPrepared(mediaPlayer: MediaPlayer) {
                // Fires after prepareAsync completes; the duration passed on is MediaPlayer's
                // value in milliseconds.
                onSuccess?.invoke(mediaPlayer.duration.toLong())
            }
        })
        // Registered before prepare, as players often report the size before the prepared
        // callback. It records the first reported size, relayouts the surface, then unregisters
        // itself. Later size changes are ignored.
        mediaPlayer?.setOnVideoSizeChangedListener(object :
            MediaPlayer.OnVideoSizeChangedListener {
            override fun onVideoSizeChanged(mediaPlayer: MediaPlayer, width: Int, height: Int) {
                if (videoWidth != -1 && videoHeight != -1) {
                    return
                }
                videoWidth = width
                videoHeight = height
                surfaceView.requestLayout()
                this@VideoView.mediaPlayer?.setOnVideoSizeChangedListener(null)
            }
        })
        mediaPlayer?.setOnErrorListener(object : MediaPlayer.OnErrorListener {
            override fun onError(player: MediaPlayer?, what: Int, extra: Int): Boolean {
                onFail?.invoke()
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // a completion listener.
                return true
            }

        })
        mediaPlayer?.setOnInfoListener(object : MediaPlayer.OnInfoListener {
            override fun onInfo(player: MediaPlayer, what: Int, extra: Int): Boolean {
                when (what) {
                    // onBufferStart and onBufferEnd are lateinit and must be assigned before
                    // load, or the first buffering event throws.
                    MediaPlayer.MEDIA_INFO_BUFFERING_START -> onBufferStart()
                    MediaPlayer.MEDIA_INFO_BUFFERING_END -> onBufferEnd()
                }
                return false
            }

        })
        mediaPlayer?.prepareAsync()
        surfaceCallback = object : SurfaceHolder.Callback {
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // Intentionally Left Blank
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
                // Intentionally Left Blank
            }

            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                mediaPlayer?.setDisplay(surfaceHolder)
            }

        }
        // Added after prepareAsync; whenever the surface is created later, surfaceCreated hands it
        // to the current player.
        surfaceView.holder?.addCallback(surfaceCallback)
        // A surface kept from an earlier video is not created again, so the new player gets it here.
        if (surfaceView.holder?.surface?.isValid == true) {
            mediaPlayer?.setDisplay(surfaceView.holder)
        }
    }

    inner class VideoSurfaceView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
    ) : SurfaceView(context, attrs, defStyleAttr) {
        override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
            // Fits the video inside the available space, with each side first capped at the screen
            // size. For 1080x1920 space and a 1920x1080 video, heightByWidth = 1080*1080/1920 =
            // 607, which fits, giving 1080x607. For 1080x600 space and a 1080x1920 video,
            // heightByWidth = 1920 does not fit, so width = 600*1080/1920 = 337, giving 337x600.
            if (videoWidth > 0 && videoHeight > 0) {
                setBackgroundColor(Color.BLACK)
                var width = View.MeasureSpec.getSize(widthMeasureSpec)
                width = width.coerceAtMost(context.resources.displayMetrics.widthPixels)
                var height = View.MeasureSpec.getSize(heightMeasureSpec)
                height = height.coerceAtMost(context.resources.displayMetrics.heightPixels)
                val widthByHeight = (height.toDouble() * (videoWidth.toDouble() / videoHeight.toDouble())).toInt()
                val heightByWidth = (width.toDouble() * (videoHeight.toDouble() / videoWidth.toDouble())).toInt()
                if (heightByWidth <= height) {
                    height = heightByWidth
                } else {
                    width = widthByHeight
                }
                setMeasuredDimension(width, height)
                // Transparent after sizing so the video surface shows through; release sets it
                // back to black.
                setBackgroundColor(Color.TRANSPARENT)
            } else {
                // With no size reported yet, the default measure fills the space given.
                super.onMeasure(widthMeasureSpec, heightMeasureSpec)
            }
        }
    }
}
