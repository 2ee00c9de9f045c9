/*
 * Runs one action on a dictation history item, chosen by kind: 0 toggles the like, 1 opens a
 * feedback sheet, 2 opens the detail dialog, 3 copies the text, and any other kind asks to delete.
 * The like, feedback, copy and delete actions each track a click event first, while opening the
 * detail dialog is not tracked. invoke always returns Unit.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.lifecycle.lifecycleScope
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import kotlinx.coroutines.launch
import app.ui.lists.DictationRecord

/**
 * 历史记录条目操作回调
 * */
class HistoryItemAction(
    val fragment: InputMethodHistoryFragment,
    val record: DictationRecord,
    val kind: Int
) : ActionCallback {

    /** 默认 kind=0（点赞） */
    constructor(record: DictationRecord, fragment: InputMethodHistoryFragment) :
            this(fragment, record, 0)

    override fun invoke(): Any {
        val record = record
        val fragment = fragment
        when (kind) {
            0  -> {
                val wasLiked = record.isLiked
                // The like flips locally at once; performLikeRollback runs in the view lifecycle
                // scope only for records with a non-empty taskId, and receives the new liked
                // state.
                record.isLiked = !wasLiked
                fragment.scrollToRecord(record)
                // 打点：点击点赞
                Stat.track("click", 110, mapOf("position" to "home_history_like", "action" to
                        (if (!wasLiked) "like" else "unlike"), "previous_state" to
                        (if (!wasLiked) "none" else "liked")), Stat.Priority.LOW)
                if (record.taskId.isNotEmpty()) {
                    fragment.viewLifecycleOwner.lifecycleScope.launch {
                        fragment.performLikeRollback(record, !wasLiked)
                    }
                }
            }
            1  -> {
                Stat.track("click", 110, mapOf("position" to "home_history_feedback"), Stat.Priority.LOW)
                // The feedback sheet gets kind 0 along with the record's task id and content.
                FragmentUtils.createFeedbackSheet(0, record.taskId, record.content)
                    .show(fragment.parentFragmentManager, "feedback_sheet")
            }
            2 -> {
                // A record missing from visibleItems falls back to position 0.
                val position = fragment.visibleItems.indexOf(record).takeIf { it >= 0 } ?: 0
                val dialog = FragmentUtils.createHistoryDetailDialog(record, position, true)
                // Setting the history fragment as the target lets the dialog reach it through
                // getTargetFragment.
                dialog.setTargetFragment(fragment, 0)
                dialog.show(fragment.parentFragmentManager, "history_detail")
            }
            3 -> {
                Stat.track("click", 110, mapOf("position" to "home_history_copy"), Stat.Priority.LOW)
                val clipboardManager = fragment.requireContext()
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboardManager.setPrimaryClip(
                    android.content.ClipData.newPlainText("history_record", record.content)
                )
                ToastUtils.showResourceText(fragment.requireContext(), R.string.cm_copy, null, ToastUtils.Style.SUCCESS, 28)
            }
            else -> {
                Stat.track("click", 110, mapOf("position" to "home_history_delete"), Stat.Priority.LOW)
                // Deletion goes through confirmDeleteRecord instead of removing the record here.
                fragment.confirmDeleteRecord(record)
            }
        }
        return Unit
    }
}
