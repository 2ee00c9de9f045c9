/*
 * Handles the attention list's inline-edit buttons: kind 0 closes the screen, 1 saves the edited
 * text, and any other value cancels the edit. Save and cancel both read the activity's editingItem
 * and do nothing when it is null. Each path that gets past its checks hands that item back to
 * closeEditor, and only a successful save also calls refreshData, after closing.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import com.velriria.funaudio.cosyvoice.AttentionRow
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

class AttentionEditClickListener(private val activity: AttentionListActivity, private val kind: Int) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                activity.finish()
            }

            1 -> {
            val editing = activity.editingItem ?: return
            val editText = editing.editText as EditText

            // Hide the soft keyboard before committing the edit
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // The token comes from the edit field, so the keyboard is hidden even when the save is
            // then rejected.
            imm?.hideSoftInputFromWindow(editText.windowToken, 0)

            val newText = editText.text.toString()
            val target = editing.row as AttentionRow
            val id = target.id

            // The comparison is exact, so adding only a trailing space still counts as a change
            // and goes on to be saved.
            if (newText == target.content) {
                Logger.i("AttentionListActivity", "edit unchanged id=$id")
                activity.closeEditor(editing, false)
                return
            }

            // Blank content is rejected and the editor stays open
            if (newText.trim().isEmpty()) {
                Logger.e("AttentionListActivity", "commitEdit rejected empty content id=$id")
                ToastUtils.showResourceText(
                    activity,
                    R.string.attention_edit_error,
                    null,
                    ToastUtils.Style.ERROR
                )
                return
            }

            // Rows with sourceType 1 are saved under sourceRefId, and every other type under the
            // row's own id. Either call's result counts as success only when it is 0.
            val rc = if (target.sourceType == 1) {
                // Source type 1: update by source reference
                DailyReviewApi.updateItem(target.sourceRefId, newText)
            } else {
                DailyReviewApi.updateAttention(id, newText)
            }

            if (rc != 0) {
                Logger.e("AttentionListActivity",
                    "commitEdit failed rc=$rc id=$id sourceType=${target.sourceType}")
                ToastUtils.showResourceText(
                    activity,
                    R.string.attention_edit_error,
                    null,
                    ToastUtils.Style.ERROR
                )
                // A failed save closes the editor with true, the same flag the cancel branch
                // passes. Unchanged and saved edits pass false.
                activity.closeEditor(editing, true)
                return
            }

                Logger.i("AttentionListActivity",
                    "commitEdit success id=$id sourceType=${target.sourceType}")
                activity.closeEditor(editing, false)
                activity.refreshData()
        }

        else -> {
            val editing = activity.editingItem ?: return
            Logger.i("AttentionListActivity", "cancel inline edit id=${(editing.row as AttentionRow).id}")
            activity.closeEditor(editing, true)
        }
    }

    }
}
