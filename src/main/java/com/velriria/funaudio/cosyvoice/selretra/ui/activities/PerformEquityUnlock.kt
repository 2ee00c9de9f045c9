/*
 * Unlocks the current record's summary through the engine and clears the in-progress flag whatever
 * happens. Only if the activity is still alive does it go on: it records success or failure, logs
 * it, shows an error toast on failure and refreshes the equity mask.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/**
 * 解锁当前记录的 `unlockRecordSummary`（供 [SelreTraDetailActivity] 内 Kotlin 函数调用）。
 *
 * `finally` 复位进行中标记；`-1101` 使用单独的 Toast 文案，其余使用通用失败文案，日志记录 `cause=rc_<code>`。
 */
internal suspend fun performEquityUnlock(activity: SelreTraDetailActivity) {
    // unlockInProgress is cleared even if the unlock call throws.
    val result = try {
        SelreTraEngine.unlockRecordSummary(activity.recordId)
    } finally {
        activity.unlockInProgress = false
    }
    // If the activity is finishing or destroyed, nothing else runs, not even the mask refresh.
    if (activity.isFinishing || activity.isDestroyed) return
    if (result == 0) {
        activity.equityUnlocked = true
        activity.trackUnlockResult("success", "unlock", result)
        Logger.d(TAG, "performEquityUnlock: success recordId=${activity.recordId}")
    } else {
        activity.trackUnlockResult("fail", "unlock", result)
        Logger.e(
            TAG,
            "performEquityUnlock: failed cause=rc_$result recordId=${activity.recordId}"
        )
        // A result of -1101 picks the insufficient text, while another code such as -5 picks the
        // generic unlock failure text.
        val msgId = when (result) {
            -1101 -> R.string.equity_card_title_insufficient
            else -> R.string.equity_unlock_failed
        }
        ToastUtils.showResourceText(activity, msgId, style = ToastUtils.Style.ERROR)
    }
    activity.updateEquityMask()
}
