/*
 * Unlocks a skill style through the equity engine and maps the return code to tracking, a log
 * line, a toast and an equity reload. The in-progress flag is cleared whether the call returns or
 * throws, and UI work is skipped once the binding is gone.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset

internal suspend fun doUnlockStyle(
    preset: SkillStylePreset,
    fragment: HotWordsFragment,
) {
    val rc: Int = try {
        EquityEngine.unlockStyle(preset.id)
    } catch (e: Throwable) {
        // Clears the flag before rethrowing so a throwing call does not leave it set.
        fragment.unlockInProgress = false
        throw e
    }
    fragment.unlockInProgress = false
    if (fragment.binding == null) return
    val style = ToastUtils.Style.ERROR
    when {
        // Checked before the generic rc != 0 branch, which would also match -1101; for example rc
        // -1101 shows the no-remaining message, while rc -5 shows the refresh failure.
        rc == -1101 /* RC_NO_REMAINING */ -> {
            HotWordsFragment.trackSkillStyleUnlock(rc, "fail", "unlock", preset.id)
            Logger.i("HotWordsFragment", "doUnlockStyle: no remaining equity styleId=${preset.id}")
            ToastUtils.showResourceText(
                fragment.requireContext(), R.string.equity_err_no_remaining, style)
            fragment.loadStyleEquity()
        }
        rc != 0 -> {
            HotWordsFragment.trackSkillStyleUnlock(rc, "fail", "unlock", preset.id)
            Logger.e("HotWordsFragment", "doUnlockStyle: failed styleId=${preset.id} rc=$rc")
            ToastUtils.showResourceText(
                fragment.requireContext(), R.string.equity_err_refresh_fail, style)
            fragment.loadStyleEquity()
        }
        else -> {
            HotWordsFragment.trackSkillStyleUnlock(rc, "success", "unlock", preset.id)
            Logger.i("HotWordsFragment", "doUnlockStyle: success styleId=${preset.id}")
            // Replaces the fragment's unlock set with the engine's current one before the adapter
            // redraws.
            fragment.styleUnlocks = EquityEngine.getStyleUnlocks()
            // The remaining quota is fetched but its value is not used here
            EquityEngine.getStyleQuotaRemaining()
            if (fragment.binding != null) {
                fragment.styleAdapter?.let {
                    it.notifyDataSetChanged()
                }
            }
        }
    }
}
