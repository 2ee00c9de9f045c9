/*
 * Forwards each animation frame's value to the sheet's setSlideOffset; the animator must produce
 * Float values or the cast throws.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.animation.ValueAnimator

class MarkerSheetAnimationListener(
    private val sheet: SelreTraMarkerSheetFragment,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(it: ValueAnimator) {
        var animatedValue = it.animatedValue as Float
        sheet.setSlideOffset(animatedValue)
    }
}
