/*
 * On each animation frame, moves two views along X and can also report a tab position. The
 * animated value goes to StringFormatter.lerp along with each view's end and start X. Unless
 * fromSwitcher is true, the tab Y pair goes through the same call, and the result is passed to the
 * owner's sharedModeTabSwitcher.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator
import android.view.ViewGroup
import app.brabetix.StringFormatter

class PairTranslateListener(
    private val leftExitView: ViewGroup,
    private val leftExitStartX: Float,
    private val leftExitEndX: Float,
    private val rightExitView: ViewGroup,
    private val rightExitStartX: Float,
    private val rightExitEndX: Float,
    private val fromSwitcher: Boolean,
    private val owner: VoiceInputPanelView,
    private val tabIndex: Int,
    private val tabBaseY: Int,
    private val tabExitStartY: Float,
    private val tabExitEndY: Float
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        // The animator must produce Float values, or this cast throws ClassCastException.
        val value = animation.animatedValue as Float
        leftExitView.translationX = StringFormatter.lerp(leftExitEndX, leftExitStartX, value, leftExitStartX)
        rightExitView.translationX = StringFormatter.lerp(rightExitEndX, rightExitStartX, value, rightExitStartX)

        if (!fromSwitcher) {
            owner.sharedModeTabSwitcher.onTabScrolled(
                tabIndex,
                StringFormatter.lerp(tabExitEndY, tabExitStartY, value, tabExitStartY),
                tabBaseY
            )
        }
    }
}
