/*
 * Applies each animation frame to the guide pill, with the mode given at construction choosing the
 * property: width frames interpolate between the collapsed and expanded widths, and other frames
 * copy the animated value onto the label's alpha.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator

// Modes 0 and 2 animate the pill width, the other modes the label alpha
class PillAnimationUpdater(private val pill: QaSearchEntryGuidePillView, private val mode: Int) : 
        ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val view = pill
        when (mode) {
            0, 2 -> {
                // The animator must yield Float values. Fraction 0 gives collapsedWidth and 1
                // gives expandedWidth; for example, widths 40 and 140 at 0.5 give 90, truncated by
                // toInt.
                val fraction = animation.animatedValue as Float
                val layoutParams = view.layoutParams
                if (layoutParams != null) {
                    val collapsedWidth = view.collapsedWidth
                    layoutParams.width =
                        ((view.expandedWidth - collapsedWidth) * fraction + collapsedWidth).toInt()
                    // Reassigning the params makes the pill lay out again at the new width.
                    view.layoutParams = layoutParams
                }
            }
            else -> {
                val labelView = view.labelView
                labelView.alpha = animation.animatedValue as Float
            }
        }
    }
}
