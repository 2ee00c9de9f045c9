/*
 * Fetches one page of up to 30 records on the IO dispatcher. The page is appended only if the
 * request is still current and the revision has not moved since it began.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.DailyReviewApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun InputMethodHistoryFragment.loadNextPage(requestId: Long, pageNumber: Int, offset: Int) {
    val records = withContext(Dispatchers.IO) {
        queryRecordsOrNull(offset)
    }
    val current = isCurrentResult(pageNumber, requestId)
    if (!current) return

    if (records == null) {
        updateEmptyState()
        return
    }

    val newItems = buildListItems(records, items.size)
    val rev = DailyReviewApi.revisionFlowReadOnly.value
    // A revision change during the query makes this page stale, so it is dropped and the
    // pending-sync state is marked instead.
    if (requestId != rev) {
        pendingSync.markInvalidatedWhileLoading()
        return
    }
    dataFreshness.markFullyValidated(requestId)

    // A short page, e.g. 12 of 30, means no further pages remain.
    if (records.size < 30) {
        endReached = true
    }

    items.addAll(newItems)
    requestFullRebuild(3)
    // For example, offset 30 plus 12 records gives 42.
    pageSize = offset + records.size
    updateEmptyState()
}
