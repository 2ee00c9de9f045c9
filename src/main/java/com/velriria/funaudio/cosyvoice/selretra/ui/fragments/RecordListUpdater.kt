/*
 * Applies the result of a record-list query to the history fragment. It stores pagination state,
 * then fills, appends to or replaces the adapter's records, and finally schedules follow-up work.
 * Displayed records are always reordered by prioritizeActiveRecording first. Follow-ups are
 * HistoryItemAction posts for pinning and scrolling, release of engine sessions no longer needed,
 * and a delayed refreshRunnable for records with status 1.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.tools.Logger
import selretra.data.MeetingRecord

/**
 * replace marks a paged load whose result may overwrite the list, and append with it adds a
 * further page. With replace false, the result only fills an empty list.
 */
class RecordListUpdater(
    private val fragment: SelreTraHistoryFragment,
    private val resultCode: Int,
    private val records: List<MeetingRecord>,
    private val nextCursor: String?,
    private val hasMore: Boolean,
    private val replace: Boolean,
    private val append: Boolean,
) : Runnable {
    override fun run() {
        // Loading flags are cleared before the binding check, so a result that arrives after the
        // view is gone still resets them.
        if (replace) { fragment.loading = false; fragment.loadingMore = false }

        fragment.binding ?: return

        // 获取分页元数据
        if (replace && resultCode == 0) {
            fragment.nextCursor = nextCursor
            fragment.hasMore = hasMore
            Logger.d("SelreTraHistoryFragment", "pagination: nextCursor=$nextCursor hasMore=$hasMore")
        }

        if (!replace) {
            // 非分页查询：仅在列表为空时直接填充
            if (!append && fragment.adapter.records.isEmpty() && resultCode == 0) {
                fragment.adapter.highlightId = SelreTraHistoryFragment.getActiveRecordingId()
                val sorted = SelreTraHistoryFragment.prioritizeActiveRecording(records)
                fragment.adapter.setRecords(sorted)
                fragment.updateEmptyState()
            }
            return
        }

        if (resultCode == 0) {
            val adapter = fragment.adapter
            adapter.highlightId = SelreTraHistoryFragment.getActiveRecordingId()
            val activeId = SelreTraHistoryFragment.getActiveRecordingId()
            val sorted = SelreTraHistoryFragment.prioritizeActiveRecording(records)

            if (append) {
                // 追加模式
                adapter.appendRecords(sorted)
                fragment.updateEmptyState()
            } else {
                // True only when there is an active recording and it sorted to the front. For
                // example, active id "r7" with sorted [r7, r3] gives true.
                val isFirstRecordActive = activeId != null && sorted.firstOrNull()?.id == activeId

                // 无待滚动目标且首项不是录音中的记录时按 diff 更新，否则整体替换
                if (fragment.pendingScrollId == null && SelreTraHolder.pendingSummaryId == null && !isFirstRecordActive) {
                    adapter.updateRecords(sorted)
                } else {
                    adapter.setRecords(sorted)
                }
                fragment.updateEmptyState()
                if (isFirstRecordActive && activeId != null) {
                    // Posted so the pin runs after this update. Action 1 defers itself again while
                    // a layout is being computed.
                    fragment.binding?.recyclerView?.post(HistoryItemAction(fragment, activeId, 1))
                }

                // detectAndListen：录音中但记录 ID 未知时跳过监听
                val svc = SelreTraHolder.currentService
                // While a recording is active but its record has no id yet, tracking of processing
                // records is skipped, and pendingDetail records that it was skipped.
                if (svc != null && svc.state in SelreTraHistoryFragment.ACTIVE_RECORDING_STATES &&
                    svc.currentRecord?.recordId.isNullOrEmpty()
                ) {
                    fragment.pendingDetail = true
                    val svc2 = SelreTraHolder.currentService
                    Logger.w("SelreTraHistoryFragment", "detectAndListenProcessingRecords: skip, cause=active_recording_unknown_id state=${svc2?.state}")
                } else {
                    fragment.pendingDetail = false
                    // Up to five records with status 1, excluding the active recording, are
                    // tracked. For example, statuses [1, 0, 1] with the first record active yield
                    // only the third id.
                    val pendingIds = sorted.filter { it.status == 1 && SelreTraHistoryFragment.getActiveRecordingId() != it.id }
                        .map { it.id }
                        .take(5)
                    val pendingSet = pendingIds.toSet()
                    // Sessions for ids no longer tracked are released and removed, so afterwards
                    // pendingRequests keys are a subset of pendingSet.
                    val staleIds = fragment.pendingRequests.keys.filter { it !in pendingSet }
                    for (recordId in staleIds) {
                        fragment.pendingRequests.remove(recordId)?.let { handle ->
                            Logger.d("SelreTraHistoryFragment", "release stale listener: recordId=$recordId handle=$handle")
                            try { SelreTraEngine.releaseSession(handle) } catch (_: Exception) {}
                        }
                    }
                    fragment.pendingIds.clear()
                    // pendingIds receives only tracked ids without a session yet, and ids that
                    // already have one keep it.
                    fragment.pendingIds += pendingIds.filter { it !in fragment.pendingRequests }
                    // postScheduled stops a second refreshRunnable post while one is marked as
                    // scheduled. The post runs 800 ms later.
                    if (!fragment.postScheduled && fragment.pendingIds.isNotEmpty()) {
                        fragment.postScheduled = true
                        fragment.mainHandler.postDelayed(fragment.refreshRunnable, 800)
                    }
                }

                // 待滚动的摘要记录；不在列表中时回退到第一条
                SelreTraHolder.pendingSummaryId?.let { pendingId ->
                    SelreTraHolder.pendingSummaryId = null
                    // pendingSummaryId is cleared even when the list is empty, so the request is
                    // used only once. An id not in the list falls back to the first record.
                    if (adapter.records.isNotEmpty()) {
                        val targetId = if (adapter.indexOfRecord(pendingId) >= 0) {
                            pendingId
                        } else {
                            adapter.records.firstOrNull()?.id ?: return@let
                        }
                        fragment.binding!!.recyclerView.post(HistoryItemAction(fragment, targetId, 0))
                    }
                }
            }
        } else {
            // On failure the list is left as it was, and only the empty state is recomputed.
            Logger.w("SelreTraHistoryFragment", "queryRecordList failed cause=engine resultCode=$resultCode")
            fragment.updateEmptyState()
        }

        // 从 detail 页返回后滚动到对应记录
        if (!append) fragment.pendingScrollId?.let { scrollId ->
            fragment.pendingScrollId = null
            // pendingScrollId is cleared before the lookup, so an id missing from the list is
            // dropped rather than retried. Appended pages leave it for a later full load.
            if (fragment.adapter.indexOfRecord(scrollId) >= 0) {
                fragment.binding!!.recyclerView.post(HistoryItemAction(fragment, scrollId, 0))
            }
        }
    }
}
