package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator
import android.view.View

class OverlayAnimationListener(
    val target: View,
    val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // Kind 0 drives the overlay reveal and kind 1 slides a swipe row; any other kind is
        // treated like 1.
        when (kind) {
            0 -> {
                (target as LongPressOverlayView).revealProgress = animation.animatedValue as Float
                // The view is invalidated by hand because setting revealProgress alone is not
                // shown to redraw it.
                target.invalidate()
            }
            else -> (target as SwipeRevealLayout).applyOffset(animation.animatedValue as Float)
        }
    }
}
