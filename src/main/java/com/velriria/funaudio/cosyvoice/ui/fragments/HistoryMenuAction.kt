/*
 * Runs a History menu entry: kind 1 opens the retention sheet, and any other kind shows a
 * clear-all confirmation for the tab on screen. Each confirmation is shown on the manager where
 * that tab listens for its key, and the key is also used as the dialog's tag.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R

/**
 * The History menu's entries. Kind 0 asks to clear the current tab's records: the input history
 * (InputMethodHistoryResultListener kind 1), the notes (HistoryResultHandler) or the uploads
 * (CustomUploadHistoryFragment). Kind 1 opens the input records' retention sheet.
 */
class HistoryMenuAction(private val fragment: HistoryFragment, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? {
        if (kind == 1) {
            RecordRetentionSheetFragment().show(fragment.childFragmentManager, "record_retention")
            return Unit
        }
        when (fragment.currentHistoryTab) {
            // The input history listens on its parent manager, while the other two tabs listen on
            // their own child managers.
            HistoryFragment.HistoryTab.INPUT_METHOD -> confirm(
                fragment.inputMethodHistoryFragment.parentFragmentManager, "request_clear_all_history",
                R.string.history_clear_all_history_title, R.string.history_clear_all_history_message,
            )
            HistoryFragment.HistoryTab.SUIJI -> confirm(
                fragment.selreTraHistoryFragment.childFragmentManager, "request_clear_all_notes",
                R.string.history_clear_all_notes_title, R.string.history_clear_all_notes_message,
            )
            HistoryFragment.HistoryTab.CUSTOM_UPLOAD -> confirm(
                fragment.customUploadHistoryFragment.childFragmentManager, "request_clear_all_uploads",
                R.string.history_clear_all_uploads_title, R.string.history_clear_all_uploads_message,
            )
        }
        return Unit
    }

    private fun confirm(fm: androidx.fragment.app.FragmentManager, key: String, title: Int, message: Int) {
        // The confirm and cancel texts are shared by all three tabs; only the title and message
        // differ.
        FragmentFactory.newConfirmDialog(
            fragment.getString(title),
            fragment.getString(message),
            fragment.getString(R.string.history_clear_all_confirm),
            fragment.getString(R.string.common_confirm_cancel),
            key,
        ).show(fm, key)
    }
}
