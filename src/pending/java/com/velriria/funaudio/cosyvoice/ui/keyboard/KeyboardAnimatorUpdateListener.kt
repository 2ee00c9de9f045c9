/*
 * Copies each frame's value into KeyboardView2.pagerOffset and redraws. Mode 0 also runs
 * onLanguagePagerUpdate. The animator must produce Float values, or the cast throws.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.animation.ValueAnimator

class KeyboardAnimatorUpdateListener(
    private val view: KeyboardView2,
    private val mode: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
        when (mode) {
            0 -> {
                val animatedValue = valueAnimator.animatedValue as Float
                view.pagerOffset = animatedValue
                view.invalidate()
                // Runs after invalidate, so the callback sees the new offset already set.
                view.onLanguagePagerUpdate?.run()
            }
            else -> {
                val animatedValue = valueAnimator.animatedValue as Float
                view.pagerOffset = animatedValue
                view.invalidate()
            }
        }
    }
}
