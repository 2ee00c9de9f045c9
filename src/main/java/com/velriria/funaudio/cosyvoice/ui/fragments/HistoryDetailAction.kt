/*
 * Runs one action of the history detail dialog chosen by kind: 0 copies the text, 1 saves and
 * closes, 2 toggles editing, and any other value saves and then requests deletion of the shown
 * record.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

class HistoryDetailAction(
    val fragment: HistoryDetailDialogFragment,
    val kind: Int
) : () -> Unit {

    override fun invoke() {
        when (kind) {
            0 -> {
                // While editing, the copy takes the edit field's current text, unsaved changes
                // included, and a null text copies as an empty string. Otherwise the stored
                // content is copied.
                val contentToCopy = if (fragment.editState == HistoryDetailDialogFragment.EditState.EDITING) {
                    fragment.binding.editText.text?.toString() ?: ""
                } else {
                    fragment.content
                }

                val clipboard = fragment.requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = ClipData.newPlainText("history_record", contentToCopy)
                clipboard.setPrimaryClip(clip)

                ToastUtils.showResourceText(
                    fragment.requireContext(),
                    R.string.copied_to_clipboard,
                    fragment.view,
                    ToastUtils.Style.SUCCESS
                )
            }
            1 -> {
                // Changes are saved before dismissing so edits are kept when the dialog closes.
                fragment.saveChanges()
                fragment.dismiss()
            }
            2 -> {
                fragment.toggleEditMode()
            }
            else -> {
                // Pending edits are saved before the deletion is routed. An
                // InputMethodHistoryFragment target confirms the deletion directly, and any other
                // target that is not HomeFragment receives a request_delete_record result carrying
                // db_id and position.
                fragment.saveChanges()
                val target = fragment.targetFragment
                if (target is InputMethodHistoryFragment) {
                    target.confirmDeleteRecord(fragment.record)
                } else if (target is HomeFragment) {
                    // HomeFragment needs no extra handling here
                } else {
                    val result = Bundle().apply {
                        putLong("db_id", fragment.record.dbId)
                        putInt("position", fragment.position)
                    }
                    fragment.parentFragmentManager.setFragmentResult("request_delete_record", result)
                }
                // The dialog closes synchronously, after the delete request has been sent.
                fragment.dismissNow()
            }
        }
    }
}
