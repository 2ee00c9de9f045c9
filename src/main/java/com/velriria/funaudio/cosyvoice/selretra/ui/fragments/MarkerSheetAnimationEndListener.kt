package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Clears the sheet's animator reference at the end in all cases, but acts only when the animation
 * was not cancelled.
 */
internal class MarkerSheetAnimationEndListener(
    private val sheet: SelreTraMarkerSheetFragment,
    private val isExpanding: Boolean,
) : AnimatorListenerAdapter() {
    private var cancelled = false

    override fun onAnimationCancel(animation: Animator) {
        cancelled = true
    }

    override fun onAnimationEnd(animation: Animator) {
        sheet.animator = null
        if (cancelled) return
        // Expanding finishes by leaving locked mode; collapsing finishes by dismissing the sheet.
        if (isExpanding) sheet.exitLockedMode() else sheet.dismissSheet()
    }
}
