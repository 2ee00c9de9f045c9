/*
 * Ends a KeyboardView2 pager animation. Mode 0 ends a language pager slide; any other mode ends a
 * page swipe. Both modes clear the animating flag, dispatch and drop the active geometry, reset
 * the offset to 0 and the target to -1, then redraw and run their end callback. A target is
 * committed only when commit is true and the target is at least 0.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.animation.Animator
import android.animation.AnimatorListenerAdapter

import com.velriria.funaudio.cosyvoice.tools.Logger

class KeyboardAnimatorEndListener(
    private val view: KeyboardView2,
    private val commit: Boolean,
    private val mode: Int,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animator: Animator) {
        when (mode) {
            0 -> {
                // Read before it is reset to -1; otherwise the commit check would always see -1.
                val target = view.languagePagerTarget
                view.languageAnimator = null
                view.animating = false
                view.languagePagerActive = false
                view.languagePagerTarget = -1
                view.activeGeometry?.dispatchToEngine()
                view.activeGeometry = null
                view.pagerOffset = 0f
                // With target 2 and commit true, accept(2) runs; commit false or target -1 skips
                // it.
                if (commit && target >= 0) {
                    view.onLanguagePagerCommit?.accept(target)
                }
                view.invalidate()
                view.onLanguagePagerEnd?.run()
                Logger.i(
                    "SelfDrawKeyboardView",
                    "languagePager end: commit=$commit target=$target",
                )
            }
            else -> {
                view.animating = false
                // Saved before pagerTarget is reset, for the same reason as in mode 0.
                val target = view.pagerTarget
                view.activeGeometry?.dispatchToEngine()
                view.activeGeometry = null
                view.pagerTarget = -1
                view.pagerOffset = 0f
                if (commit && target >= 0) {
                    view.commitPage(target, "swipe_settle")
                }
                view.invalidate()
                view.onPagerEnd?.run()
            }
        }
    }
}
