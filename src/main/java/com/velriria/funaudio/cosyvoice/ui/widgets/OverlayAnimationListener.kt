package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator
import android.view.View

/**
 * (Build copy: only kind 1, the swipe row's slide; kind 0, the keyboard's long-press overlay, stays
 * in the full file in src/pending.)
 */
class OverlayAnimationListener(
    val target: View,
    val kind: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        when (kind) {
            else -> (target as SwipeRevealLayout).applyOffset(animation.animatedValue as Float)
        }
    }
}
