/*
 * Listens to the guide pill's width animation. When a run ends without being cancelled and the
 * pill is expanded, it stores a hide runnable on the pill and posts it to run three seconds later.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

/**
 * Build copy: the guide pill's width animation (mode 0); the other modes stay in the whole file in
 * src/pending.
 */
class PillAnimatorListener private constructor(
    private val mode: Int,
    private val target: Any,
    private var cancelled: Boolean
) : AnimatorListenerAdapter() {

    constructor(pill: QaSearchEntryGuidePillView) : this(0, pill, false)

    override fun onAnimationCancel(animation: Animator) {
        when (mode) {
            // On cancel, onAnimationCancel fires before onAnimationEnd. The flag is never cleared,
            // so after any cancellation this listener schedules no hide.
            0 -> cancelled = true
            else -> super.onAnimationCancel(animation)
        }
    }

    override fun onAnimationEnd(animation: Animator) {
        when (mode) {
            0 -> {
                if (cancelled) return
                val pill = target as QaSearchEntryGuidePillView
                if (pill.isExpanded) {
                    val hideRunnable = GuidePillRunnable(pill, 2)
                    pill.pendingHideRunnable = hideRunnable
                    pill.postDelayed(hideRunnable, 3000L)
                }
            }
        }
    }
}
