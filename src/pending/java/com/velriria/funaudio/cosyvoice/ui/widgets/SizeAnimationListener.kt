/*
 * Per-frame animator listener that reads the animation progress and resizes the owner's sound wave
 * view and its square background view from it.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator
import android.view.ViewGroup

/**
 * 尺寸插值动画监听器。
 *
 * 每帧按动画进度：
 * 1. 波形图宽度和高度同步线性插值
 * 2. 外圈视图设为正方形，边长为波形高度加上按进度增长的额外尺寸
 */
internal class SizeAnimationListener(
    private val startWidth: Int,
    private val endWidth: Int,
    private val startHeight: Int,
    private val owner: VoiceStateController,
    private val heightBonus: Int
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animator: ValueAnimator) {
        // animatedValue is cast to Float, so the animator must produce floats; an int animator
        // would throw ClassCastException here.
        val fraction = animator.animatedValue as Float
        val targetWidth = (startWidth + (endWidth - startWidth) * fraction).toInt()
        val targetHeight = (startHeight + (endWidth - startHeight) * fraction).toInt()

        val v = owner.views
        // 同步插值更新波形图宽度
        val waveformParams = v.soundWaveView.layoutParams
        if (waveformParams != null) {
            waveformParams.width = targetWidth
            waveformParams.height = targetHeight
            v.soundWaveView.layoutParams = waveformParams
        }
        // 更新外圈视图尺寸
        val imgParams = v.backgroundView.layoutParams
        // Unlike the waveform params, these are not null-checked, so backgroundView must already
        // have layout params. Example: targetHeight 100, heightBonus 40, fraction 0.5 gives a 120
        // px square.
        val imgSize = targetHeight + (heightBonus * fraction).toInt()
        imgParams.width = imgSize
        imgParams.height = imgSize
        v.backgroundView.layoutParams = imgParams
    }
}
