/*
 * A Runnable that does one job on a QaSearchEntryGuidePillView, chosen by its action code.
 * ACTION_START_SEARCH relabels a visible pill with localized search text and may resize its
 * layout. ACTION_SHOW starts width and fade animators and stores them on the pill, but only if the
 * pill is expanded. Any other code dismisses the pill.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.ValueAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.R

class GuidePillRunnable(
    private val pillView: QaSearchEntryGuidePillView,
    private val action: Int
) : Runnable {

    companion object {
        const val ACTION_START_SEARCH = 0
        const val ACTION_SHOW = 1
    }

    override fun run() {
        val pill = this@GuidePillRunnable.pillView
        when (this@GuidePillRunnable.action) {
            ACTION_START_SEARCH -> {
                if (pill.visibility == View.VISIBLE) {
                    pill.labelView.text = LocaleManager.applyLocale(pill.context).getString(R.string.guide_pill_qa_search)
                    pill.updateLabelWidth()
                    val lp = pill.layoutParams
                    // Null params, or a layout width at or below collapsedWidth, leave the width
                    // as it is; a wider layout takes currentWidth, which is read after
                    // updateLabelWidth has run.
                    if (lp != null && lp.width > pill.collapsedWidth) {
                        lp.width = pill.currentWidth
                        pill.layoutParams = lp
                    }
                }
            }
            ACTION_SHOW -> {
                // This is cleared before the expanded check, so the pill drops its reference to
                // this runnable even when nothing is animated.
                pill.pendingShowRunnable = null
                if (pill.isExpanded) {
                    pill.onExpandStart?.invoke()
                    // Both animators run from 0 to 1 and start together, the width one for 200 ms
                    // and the fade one for 300 ms, so the fade runs 100 ms past the width change.
                    // They pass different codes to PillAnimationUpdater, and only the width
                    // animator gets PillAnimatorListener.
                    val wa = ValueAnimator.ofFloat(0f, 1f)
                    wa.duration = 200
                    wa.interpolator = DecelerateInterpolator()
                    wa.addUpdateListener(PillAnimationUpdater(pill, 2))
                    wa.addListener(PillAnimatorListener(pill))
                    wa.start()
                    pill.widthAnimator = wa
                    val fa = ValueAnimator.ofFloat(0f, 1f)
                    fa.duration = 300
                    fa.interpolator = LinearInterpolator()
                    fa.addUpdateListener(PillAnimationUpdater(pill, 3))
                    fa.start()
                    pill.fadeAnimator = fa
                }
            }
            else -> {
                // Any action code other than 0 or 1 ends here.
                pill.dismiss(true)
            }
        }
    }
}
