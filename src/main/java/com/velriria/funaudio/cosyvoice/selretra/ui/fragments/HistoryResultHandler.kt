/*
 * Handles results returning to the history screen. The detail activity's result either edits the
 * list directly or marks it for a scroll and refresh. The clear-all dialog's fragment result opens
 * a further confirmation. Both paths work on the SelreTraHistoryFragment passed in, and
 * onActivityResult leaves pendingReload, pendingScrollId and pageState.requiresRefresh for later
 * list loads to act on.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.FragmentResultListener
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.ConfirmDialogs

/**
 * 合并 FragmentResultListener + ActivityResultCallback。
 *
 * - onFragmentResult: 清空全部笔记弹窗的确认结果
 * - onActivityResult: detail 页返回结果（删除 / 是否需要刷新）
 */
internal class HistoryResultHandler(
    private val historyFragment: SelreTraHistoryFragment,
) : FragmentResultListener, ActivityResultCallback<ActivityResult> {

    override fun onActivityResult(result: ActivityResult) {
        val fragment = historyFragment
        // Results that arrive after the view is destroyed, or that carry no Intent, are ignored.
        fragment.binding ?: return
        val data = result.data ?: return
        val deletedId = data.getStringExtra("result_deleted_id")
        val pageState = fragment.pageState

        // A deletion takes precedence over result_viewed_id. The row is removed locally,
        // requiresRefresh is cleared and pendingReload is set instead. An id not found in the list
        // changes nothing except the empty-state check.
        if (!deletedId.isNullOrEmpty()) {
            // 删除：直接从列表移除该记录
            fragment.pendingReload = true
            pageState.requiresRefresh = false
            val adapter = fragment.adapter
            val recordIndex = adapter.records.indexOfFirst { it.id == deletedId }
            if (recordIndex >= 0) {
                // setRecords receives a new list built from a copy, not the adapter's own list
                // changed in place.
                val newList = adapter.records.toMutableList().apply {
                    removeAt(recordIndex)
                }
                adapter.setRecords(newList)
            }
            fragment.updateEmptyState()
        } else {
            // viewedId：进入详情页的记录 ID
            val viewedId = data.getStringExtra("result_viewed_id")
            if (!viewedId.isNullOrEmpty()) {
                // The scroll target is stored for the next list load. If the extra is absent,
                // requiresRefresh defaults to true, so a detail page that reports nothing still
                // causes a refresh.
                fragment.pendingScrollId = viewedId
                // 是否需要刷新由 detail 页返回结果决定
                pageState.requiresRefresh = data.getBooleanExtra("result_requires_refresh", true)
            }
        }
    }

    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // Only the confirm action continues. It is tracked, then a further confirmation is shown
        // through ConfirmDialogs.showConfirm, and that answer goes to HistoryConfirmCallback with
        // mode 0. Nothing is shown if the fragment has no activity.
        if (result.getString("result_action") == "confirm") {
            Stat.track("click", 110, mapOf("position" to "history_menu_clear_all_notes_confirm"), Stat.Priority.LOW)
            historyFragment.activity?.let { act ->
                ConfirmDialogs.showConfirm(2, act, HistoryConfirmCallback(historyFragment, 0))
            }
        }
    }
}
