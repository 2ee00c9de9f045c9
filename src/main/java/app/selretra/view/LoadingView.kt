/*
 * Wraps one full-width ShimmerView; start and stop set its running flag and drive its shimmer
 * animator.
 */
package app.selretra.view

import android.content.Context
import android.widget.FrameLayout

/**
 * The memo detail tabs' loading skeleton: the shimmering bars of [ShimmerView] while the record's
 * content loads.
 */
class LoadingView(context: Context) : FrameLayout(context) {
    val shimmer = ShimmerView(context)

    init {
        addView(shimmer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
    }

    fun start() {
        shimmer.running = true
        // The shimmer receives the view it animates.
        shimmer.shimmer.start(shimmer)
    }

    /** Stops the sweep; the bars stay until the caller hides the view. */
    fun stop() {
        shimmer.running = false
        // The animator is cancelled and its reference cleared, so the stopped animator is no
        // longer held.
        shimmer.shimmer.animator?.cancel()
        shimmer.shimmer.animator = null
    }
}
