/*
 * Fetches the record summary quota, then shows a confirm dialog asking whether to unlock the
 * current tab's content. The dialog appears only if the host is still alive after the suspend
 * call, and an analytics event is tracked just before it. The dialog carries the request key
 * equity_unlock.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

internal suspend fun showEquityGateDialog(host: SelreTraDetailActivity) {
    val quota = EquityEngine.getRecordSummaryQuota()
    if (host.isFinishing || host.isDestroyed) return
    val remaining = quota?.remaining
    val total = quota?.total
    Stat.track(
        "easy_note_detail_unlock_show", 111,
        mapOf(
            "tab" to SelreTraDetailActivity.tabName(host.currentTab),
            "dialog" to "gate",
        ),
    )
    // Tab 2 gets the AI summary title; every other tab gets the transcript title.
    val titleRes = if (host.currentTab == 2)
        R.string.easy_note_unlock_dialog_title_ai_summary
    else
        R.string.easy_note_unlock_dialog_title_transcript
    val totalStr = total?.toString() ?: "--"
    val remainingStr = remaining?.toString() ?: "--"
    // A missing quota counts as 1, so the confirm button stays enabled: remaining 0 disables it,
    // while null keeps it on.
    val remainingPositive = (remaining ?: 1) > 0
    FragmentFactory.newConfirmDialog(
        title = host.getString(titleRes),
        message = host.getString(R.string.easy_note_unlock_dialog_content, totalStr, remainingStr),
        confirmText = host.getString(R.string.easy_note_unlock_dialog_unlock),
        cancelText = host.getString(R.string.easy_note_unlock_dialog_cancel),
        requestKey = "equity_unlock",
        isConfirmEnabled = remainingPositive,
    ).show(host.supportFragmentManager, "equity_unlock_dialog")
}
