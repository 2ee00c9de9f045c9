/*
 * Moves the history list to a chosen day. It counts records on IO, loads everything from that day
 * up to now, and replaces the list only if the result is still current. Any outcome that cannot be
 * applied is recorded in pendingSync, as the requested date and/or a flag that data advanced
 * meanwhile. queryDateResult turns counting or query failures into a skipReason instead of
 * throwing, and synchronizeDate reacts to each reason.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import app.ui.lists.HeaderItem
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

internal suspend fun InputMethodHistoryFragment.synchronizeDate(
    epoch: Int,
    revision: Long,
    date: String,
    dayStart: Long,
    dayEnd: Long
) {
    val dateSync = withContext(Dispatchers.IO) {
        queryDateResult(dayStart, date)
    }
    val isCurrent = InputMethodHistoryFragment.isCurrentResult(this, epoch, revision)
    if (!isCurrent) {
        // A stale result in the same epoch with a live view keeps the date requested, while a new
        // epoch or a destroyed view drops it.
        if (epoch == this.epoch && _binding != null) {
            pendingSync.requestedDate = date
        }
        return
    }
    val skipReason = dateSync.skipReason
    if (skipReason != null) {
        Logger.w(
            "InputMethodHistoryFrag",
            "sync skip reason=$skipReason date=$date epoch=$epoch"
        )
        // Only no_records shows a toast, and query_failed is only logged.
        if (dateSync.skipReason == "no_records") {
            val themedContext = requireContext()
            ToastUtils.showResourceText(
                themedContext,
                R.string.dates_no_records
            )
        }
        if (dataFreshness.hasAdvancedSince(revision)) {
            pendingSync.pendingDataAdvancedDuringSync = true
        }
        return
    }
    val records = dateSync.records ?: return
    val built = InputMethodHistoryFragment.buildListItems(this, records, nextIndex = 0)
    // The day's own header must appear in the built list, because scrolling targets that group.
    val target = built
        .firstOrNull { item -> item is HeaderItem && item.dateStartMs == dayStart }
    if (target == null) {
        Logger.w(
            "InputMethodHistoryFrag",
            "sync skip reason=target_group_missing date=$date epoch=$epoch"
        )
        val themedContext = requireContext()
        ToastUtils.showResourceText(
            themedContext,
            R.string.dates_no_records
        )
        if (dataFreshness.hasAdvancedSince(revision)) {
            pendingSync.pendingDataAdvancedDuringSync = true
        }
        return
    }
    // A list built from data that changed during the query is not applied. The sync is deferred
    // with both pending fields set.
    val currentRevision = DailyReviewApi.revisionFlowReadOnly.lastTriggerTime.currentRevision()
    if (revision != currentRevision) {
        pendingSync.requestedDate = date
        pendingSync.pendingDataAdvancedDuringSync = true
        return
    }
    dataFreshness.lastRevision = revision
    items.clear()
    items.addAll(built)
    pageSize = records.size
    // Fewer records returned than the counted total means the store has nothing further to load.
    endReached = records.size < dateSync.requestedCount
    scrollToSyncedDate(date, epoch, dayStart, dayEnd)
}

private fun queryDateResult(dayStart: Long, date: String): DateSyncResult {
    return try {
        // 86399999 ms is one day minus one millisecond, so this range covers the single day
        // starting at dayStart, both ends inclusive.
        val stats = HistoryManager.getDailyStats(dayStart, dayStart + 86399999L)
        val todayCount = stats.sumOf { it.count }
        if (todayCount <= 0) {
            DateSyncResult(records = null, skipReason = "no_records", requestedCount = todayCount)
        } else {
            // The query is sized by the count from dayStart to now and starts at offset 0, so the
            // loaded range spans that period. For example, 5 records on the day and 20 after it
            // give query(0, 25).
            val displayStats = HistoryManager.getDailyStats(dayStart, System.currentTimeMillis())
            val displayCount = displayStats.sumOf { it.count }
            if (displayCount <= 0) {
                DateSyncResult(
                    records = null,
                    skipReason = "no_records",
                    requestedCount = displayCount
                )
            } else {
                DateSyncResult(
                    records = HistoryManager.query(0, displayCount),
                    skipReason = null,
                    requestedCount = displayCount
                )
            }
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the catch-all below does not turn a cancelled coroutine into
        // a query_failed result.
        throw e
    } catch (e: Exception) {
        Logger.e("InputMethodHistoryFrag", "sync stats/query failed date=$date cause=${e.message}")
        DateSyncResult(records = null, skipReason = "query_failed", requestedCount = 0)
    }
}
