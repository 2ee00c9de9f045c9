/*
 * Reloads the newest page of history records in the background and swaps it into the fragment's
 * list, while the old list stays on screen until then. The result is dropped whenever
 * isCurrentResult reports that the epoch or revision has moved on. That check runs once after the
 * IO query and again just before the list is changed. Older records already loaded beyond the new
 * page are carried over as a tail, so items, pageSize and endReached describe the merged list
 * before a full rebuild is requested.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.SystemClock
import app.ui.lists.DictationRecord
import app.ui.lists.HeaderItem
import app.ui.lists.HistoryEntry
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 后台静默刷新：在 IO 查询期间保持旧列表可见与可滑动，IO 返回后原子替换。
 */
internal suspend fun InputMethodHistoryFragment.silentRefresh(
    epoch: Int,
    revision: Long,
    limit: Int
) {
    val result = withContext(Dispatchers.IO) {
        queryRecordsSafely(limit)
    }
    if (!InputMethodHistoryFragment.isCurrentResult(this, epoch, revision)) {
        return
    }
    // A failed query leaves the old items untouched, and only the empty state is refreshed.
    if (result == null) {
        updateEmptyState()
        return
    }
    if (result.isEmpty()) {
        endReached = true
        pageSize = 0
        items.clear()
        replaceFloatingHeaderOnly("clear", true)
        updateEmptyState()
        return
    }
    val startedAt = SystemClock.elapsedRealtime()
    val built = InputMethodHistoryFragment.buildListItems(this, result, nextIndex = 0)
    if (built.isEmpty()) {
        endReached = true
        pageSize = 0
        items.clear()
        replaceFloatingHeaderOnly("clear", true)
        updateEmptyState()
        return
    }
    // Old records older than the new page's last record form the tail, and each keeps its
    // preceding date header once. That header is added with the first qualifying record under it,
    // and pendingTailHeader is then reset so it is not added again.
    val oldestCreatedAt = result.last().createdAt
    val phantom = endReached
    val directTail = ArrayList<HistoryEntry>()
    var pendingTailHeader: HeaderItem? = null
    items.forEach { entry ->
        when (entry) {
            is HeaderItem -> pendingTailHeader = entry
            is DictationRecord -> if (entry.createdAtMs < oldestCreatedAt) {
                pendingTailHeader?.let(directTail::add)
                directTail.add(entry)
                pendingTailHeader = null
            }
        }
    }
    if (directTail.isNotEmpty()) {
        // 新列表末尾日期头与尾部开头日期头为同一天时，去掉尾部重复的日期头
        val lastBuiltHeader = built.lastOrNull { item -> item is HeaderItem } as? HeaderItem
        val firstTailHeader = directTail.firstOrNull() as? HeaderItem
        if (lastBuiltHeader != null && firstTailHeader != null &&
            lastBuiltHeader.dateStartMs == firstTailHeader.dateStartMs
        ) {
            directTail.removeAt(0)
        }
    }
    if (!InputMethodHistoryFragment.isCurrentResult(this, epoch, revision)) {
        return
    }
    items.clear()
    items.addAll(built)
    items.addAll(directTail)
    pageSize = items.count { entry -> entry is DictationRecord }
    // With a tail, the previously loaded depth is kept, so the old endReached still holds. Without
    // one, a page shorter than limit (for example 30 of 50) means there are no more records.
    endReached = if (directTail.isEmpty()) result.size < limit else phantom
    InputMethodHistoryFragment.requestFullRebuild(this, 2)
    updateEmptyState()
    val tailRecords = directTail.count { entry -> entry is DictationRecord }
    Logger.i(
        "InputMethodHistoryFrag",
        "silentRefresh done limit=$limit loaded=$pageSize tail=$tailRecords revision=$revision cost=${SystemClock.elapsedRealtime() - startedAt}ms"
    )
}
