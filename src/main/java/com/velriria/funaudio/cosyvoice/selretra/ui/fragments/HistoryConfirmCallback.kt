package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraBulkDeleteHelper
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

/** Kind 0: the memo list's "clear all notes", confirmed twice, deletes every memo and reloads the list. */
internal class HistoryConfirmCallback(private val fragment: SelreTraHistoryFragment, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        val activity = fragment.activity ?: return Unit
        SelreTraBulkDeleteHelper.run(SelreTraHistoryFragment.QUERY_TYPE_MEMO, activity) { _, fail ->
            if (fail == 0) {
                ToastUtils.showResourceText(activity, R.string.history_clear_all_notes_done, ToastUtils.Style.SUCCESS)
            } else {
                ToastUtils.showMessage(activity, activity.getString(R.string.history_clear_all_notes_failed, fail), style = ToastUtils.Style.ERROR)
            }
            if (fragment.binding != null) fragment.loadRecords(append = false)
        }
        return Unit
    }
}
