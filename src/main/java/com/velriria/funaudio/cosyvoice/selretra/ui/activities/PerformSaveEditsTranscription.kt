/*
 * Sends a list of transcript edits to the engine and reflects the result on the detail screen. The
 * host may have closed while the call was suspended, so nothing runs if it is finishing or
 * destroyed.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import selretra.data.TranscriptEdit

internal suspend fun performSaveEditsTranscription(
    recordId: String,
    edits: ArrayList<TranscriptEdit>,
    host: SelreTraDetailActivity,
) {
    val state = SelreTraEngine.editTranscription(recordId, edits)
    if (host.isFinishing || host.isDestroyed) return
    SelreTraDetailActivity.enableUnlockButton(host)
    when (state) {
        0 -> {
            host.hasTranscriptEdits = true
            host.updateFabVisibility()
            host.exitEditMode()
            // On success the cached transcripts are emptied and flagged as edited, published to
            // the view model, then reloaded by loadDetail.
            host.detailData = host.detailData?.copy(
                transcripts = emptyList(),
                transcriptEdited = true
            )
            host.detailData?.let { host.detailViewModel.detail.value = it }
            ToastUtils.showResourceText(host, R.string.common_save_success, style = ToastUtils.Style.SUCCESS)
            host.loadDetail()
        }
        else -> {
            ToastUtils.showResourceText(host, R.string.common_save_failed, style = ToastUtils.Style.ERROR)
            Logger.e("SelreTraDetailActivity", "editTranscription failed: cause=engine_result rc=$state")
        }
    }
}
