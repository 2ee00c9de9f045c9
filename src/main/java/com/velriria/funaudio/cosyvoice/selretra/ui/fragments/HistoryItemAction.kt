/*
 * Runs one deferred step for a single history record, chosen by action. Action 0 scrolls to the
 * record after item animations, 1 pins the record to the top, 2 reposts action 1, and 3 scrolls at
 * once. Any other value ends the record's summary listen and reloads the list. Instances are
 * posted and run later, when the view may already be gone, so every branch except 3 does nothing
 * once binding is null.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * 历史列表中针对单条记录的延迟操作。
 * Build copy: the row highlights (actions 4 and 5) stay in the whole file in src/pending until
 * `RecordAdapter.flashHighlight` joins.
 */
internal class HistoryItemAction(
    private val fragment: SelreTraHistoryFragment,
    private val recordId: String,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                // 等待 ItemAnimator 结束后再滚动到记录
                val rv = fragment.binding?.recyclerView ?: return
                val animator = rv.itemAnimator
                if (animator != null && animator.isRunning) {
                    val listener = SummaryRequest(fragment, recordId)
                    if (!animator.isRunning) {
                        fragment.scrollToRecord(recordId)
                    } else {
                        // ItemAnimator.isRunning(listener) registers SummaryRequest to be called
                        // when the running animations finish. The scroll therefore waits until
                        // items stop moving.
                        animator.isRunning(listener)
                    }
                } else {
                    fragment.scrollToRecord(recordId)
                }
            }
            1 -> {
                // 将录音中的记录滚动到顶部
                val rv = fragment.binding?.recyclerView ?: return
                // A layout pass is in progress, so the step is deferred. Action 2 posts action 1
                // again, and the check repeats on a later message until layout is done.
                if (rv.isComputingLayout) {
                    rv.post(HistoryItemAction(fragment, recordId, 2))
                } else {
                    val idx = fragment.adapter.indexOfRecord(recordId)
                    if (idx >= 0) {
                        // Adapter positions count header rows first. For example, headerCount 1
                        // and idx 0 give position 1.
                        val adapterPos = fragment.adapter.headerCount + idx
                        val manager = rv.layoutManager as? LinearLayoutManager
                        if (manager != null) {
                            // Offset 0 puts the item's top at the top of the list. Other layout
                            // managers use scrollToPosition, which only brings the item into view.
                            manager.scrollToPositionWithOffset(adapterPos, 0)
                        } else {
                            rv.scrollToPosition(adapterPos)
                        }
                        Logger.i("SelreTraHistoryFragment", "scrollActiveRecordingToTop: cause=active_recording_pinned recordId=$recordId index=$idx")
                    }
                }
            }
            2 -> {
                fragment.binding?.recyclerView?.post(HistoryItemAction(fragment, recordId, 1))
            }
            3 -> {
                fragment.scrollToRecord(recordId)
            }
            else -> {
                if (fragment.binding == null) return
                Logger.i("SelreTraHistoryFragment", "handleSummaryDone: recordId=$recordId")
                // The id leaves pendingIds and its engine session is released before the reload.
                // Release errors are swallowed so that loadRecords(false) still runs.
                fragment.pendingIds -= recordId
                val handle = fragment.pendingRequests.remove(recordId)
                if (handle != null) {
                    try { SelreTraEngine.releaseSession(handle) } catch (_: Exception) {}
                }
                fragment.loadRecords(false)
            }
        }
    }
}
