/*
 * Copies each animated float into the wave view's progress and redraws; every mode branch does the
 * same thing.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator

class WaveAnimatorListener(
    val waveView: SoundWaveView,
    val mode: Int
) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animator: ValueAnimator) {
        // The animator must produce Float values, or the cast throws.
        val value = animator.getAnimatedValue() as Float
        when (mode) {
            0 -> {
                waveView.progress = value
                waveView.invalidate()
            }
            1 -> {
                waveView.progress = value
                waveView.invalidate()
            }
            else -> {
                waveView.progress = value
                waveView.invalidate()
            }
        }
    }
}
