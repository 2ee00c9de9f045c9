/*
 * Reacts to the end of three kinds of animation, with the constructor used fixing the mode: the
 * guide pill's width animation, one driving a q_2, and one driving a z_2. The third field is a
 * cancel flag in modes 0 and 1, but in mode 2 it holds the isExpand argument, and cancellation
 * there goes to the base class and leaves it unchanged.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import q0.q_2
import app.selretra.view.z_2

class PillAnimatorListener private constructor(
    private val mode: Int,
    private val target: Any,
    private var cancelled: Boolean
) : AnimatorListenerAdapter() {

    constructor(pill: QaSearchEntryGuidePillView) : this(0, pill, false)
    constructor(button: q_2) : this(1, button, false)
    constructor(view: z_2, isExpand: Boolean) : this(2, view, isExpand)

    override fun onAnimationCancel(animation: Animator) {
        when (mode) {
            0 -> cancelled = true
            1 -> cancelled = true
            else -> super.onAnimationCancel(animation)
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when (mode) {
            0 -> {
                // A cancelled pill run schedules no hide, and the flag stays set for this
                // listener.
                if (cancelled) return
                val pill = target as QaSearchEntryGuidePillView
                if (pill.isExpanded) {
                    val hideRunnable = GuidePillRunnable(pill, 2)
                    pill.pendingHideRunnable = hideRunnable
                    pill.postDelayed(hideRunnable, 3000L)
                }
            }
            1 -> {
                if (cancelled) {
                    // Clearing the flag lets the same listener handle its next run normally.
                    cancelled = false
                    return
                }
                val button = target as q_2
                if (button.z.animatedValue as Float == 0f) {
                    button.A = 0
                    button.l(0)
                } else {
                    button.A = 2
                    button.s.invalidate()
                }
            }
            else -> {
                val view = target as z_2
                view.n = -1
                // In this mode the flag is the isExpand value: true ends with d(1.0f), false with
                // d(0.0f).
                if (cancelled) {
                    view.i()
                    view.d(1.0f)
                } else {
                    z_2.a(view)
                    view.d(0.0f)
                }
                view.requestLayout()
            }
        }
    }
}
