package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraBulkDeleteHelper
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/** Kind 0: the upload list's "clear all files", confirmed twice, deletes every upload and reloads the list. */
internal class HistoryMenuCallback(private val fragment: CustomUploadHistoryFragment, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val activity = fragment.activity ?: return Unit
        SelreTraBulkDeleteHelper.run(CustomUploadHistoryFragment.QUERY_TYPE_UPLOAD, activity) { _, fail ->
            if (fail == 0) {
                ToastUtils.showResourceText(activity, R.string.history_clear_all_notes_done, ToastUtils.Style.SUCCESS)
            } else {
                ToastUtils.showMessage(activity, activity.getString(R.string.history_clear_all_notes_failed, fail), style = ToastUtils.Style.ERROR)
            }
            if (fragment.isAdded) fragment.loadRecords()
        }
        return Unit
    }
}
