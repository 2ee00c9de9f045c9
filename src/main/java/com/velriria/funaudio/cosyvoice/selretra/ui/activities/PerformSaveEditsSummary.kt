/*
 * Saves an edited summary through the engine, then updates the detail screen. After the suspend
 * call, nothing runs if the host is finishing or destroyed; otherwise the unlock button is
 * re-enabled whatever the result. On rc 0 the cached summaries are cleared and marked edited,
 * pushed to the view model, and a fresh load starts. Any other rc shows an error toast and is
 * logged.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SummaryContent
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

internal suspend fun performSaveEditsSummary(
    recordId: String,
    summary: SummaryContent,
    host: SelreTraDetailActivity,
) {
    val state = SelreTraEngine.editSummary(recordId, summary.markdown)
    if (host.isFinishing || host.isDestroyed) return
    SelreTraDetailActivity.enableUnlockButton(host)
    when (state) {
        0 -> {
            host.hasSummaryEdits = true
            host.updateFabVisibility()
            host.exitEditMode()
            host.detailData = host.detailData?.copy(
                aiSummaries = emptyList(),
                summaryEdited = true
            )
            host.detailData?.let { host.detailViewModel.detail.value = it }
            ToastUtils.showResourceText(host, R.string.common_save_success, style = ToastUtils.Style.SUCCESS)
            host.loadDetail()
        }
        else -> {
            ToastUtils.showResourceText(host, R.string.common_save_failed, style = ToastUtils.Style.ERROR)
            Logger.e("SelreTraDetailActivity", "editSummary failed: cause=engine_result rc=$state")
        }
    }
}
