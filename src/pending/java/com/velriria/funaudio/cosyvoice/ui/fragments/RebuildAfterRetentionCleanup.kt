/*
 * Reloads history after a retention cleanup. The new list is swapped in only if the load is still
 * current and the shared revision has not changed; otherwise the data is marked stale and a sync
 * is left pending. Before the items are replaced, the first visible entry and its top offset are
 * captured. After the rebuild, the list scrolls back to the entry with the same record id or
 * header date.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.recyclerview.widget.LinearLayoutManager
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.tools.Logger
import app.ui.lists.DictationRecord
import app.ui.lists.HeaderItem
import kotlinx.coroutines.CancellationException

/**
 * 删除过期数据后重建列表，并以重建前首个可见项锚定滚动位置。
 */
internal suspend fun InputMethodHistoryFragment.rebuildAfterRetentionCleanup(
    targetRevision: Long,
    generation: Int,
    earliest: Long?,
    pageSize: Int
) {
    val result = try {
        loadRecords(earliest, pageSize)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.e(
            "InputMethodHistoryFrag",
            "retention refresh failed revision=$targetRevision cause=${e.message}"
        )
        return
    }
    // Drops results from a load generation or revision that has since been replaced.
    if (!isCurrentResult(generation, targetRevision)) return

    val rebuiltItems = buildListItems(result.records.toTypedArray(), 0)
    val currentRevision = (DailyReviewApi.shared.revision.s() as Number).toLong()
    // A revision change during the load means the rebuilt list is already stale, so it is
    // discarded.
    if (targetRevision != currentRevision) {
        dataFreshness.invalidate()
        pendingSync.pending = true
        return
    }

    dataFreshness.loadedRevision = targetRevision

    // 记录重建前首个可见项及其顶部偏移（列表项位置比适配器位置少 1）
    val layoutManager = binding.recyclerView.layoutManager as? LinearLayoutManager
    val firstVisible = layoutManager?.S0() ?: -1
    // Adapter position 1 maps to display index 0. For example, a first visible position of 5 gives
    // displayItems[4], and -1 gives null.
    val anchor = displayItems.getOrNull(firstVisible - 1)
    val anchorTop = layoutManager?.q(firstVisible)?.top

    items.clear()
    items.addAll(rebuiltItems)
    this.pageSize = result.records.size
    endReached = result.allLoaded
    requestFullRebuild(2)
    updateEmptyState()

    val newIdx = displayItems.indexOfFirst { item ->
        if (anchor is DictationRecord && item is DictationRecord) {
            item.id == anchor.id
        } else {
            anchor is HeaderItem && item is HeaderItem && item.date == anchor.date
        }
    }
    if (newIdx >= 0 && anchorTop != null && layoutManager != null) {
        // Adding 1 to newIdx converts it back to an adapter position. Subtracting the padding
        // keeps the anchor at its previous on-screen top.
        layoutManager.scrollToPositionWithOffset(newIdx + 1, anchorTop - binding.recyclerView.paddingTop)
    }

    Logger.i(
        "InputMethodHistoryFrag",
        "retention refresh done revision=$targetRevision loaded=${this.pageSize} allLoaded=${endReached}"
    )
}
