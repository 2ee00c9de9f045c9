package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator

/** Animates the sound wave view's size from its start size toward the owner's target size. */
class SoundWaveResizeListener(
    val owner: VoiceStateController,
    val fromWidth: Int,
    val fromHeight: Int,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        val progress = animator.animatedValue as Float
        val lp = owner.binding.soundWave.layoutParams
        if (lp != null) {
            // The width is interpolated toward the target at each frame, so a target that changes
            // during the animation is followed. For example, from 100 to a target of 200 at
            // progress 0.5 gives 150.
            lp.width = (fromWidth + (owner.targetWidth.value - fromWidth) * progress).toInt()
            lp.height = (fromHeight + (owner.getMinDiameter() - fromHeight) * progress).toInt()
            // The layout params are assigned back so the view requests a new layout.
            owner.binding.soundWave.layoutParams = lp
        }
    }
}
