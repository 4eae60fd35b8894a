package app.peltedor.util.view

import android.widget.FrameLayout

/**
 * The player's loading indicator: the layout holding the progress view, shown while a story loads.
 */
internal class LoadingIndicator(val layout: FrameLayout)
