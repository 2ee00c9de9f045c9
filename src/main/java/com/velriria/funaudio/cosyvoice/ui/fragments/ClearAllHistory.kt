/*
 * Deletes all stored history off the main thread, then resets the list, collapsed dates and paging
 * so no further pages load.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

/** 清除所有历史记录（本地删除）。 */
internal suspend fun InputMethodHistoryFragment.clearAllHistory() {
    deleteAllRecords()
    items.clear()
    collapsedDates.clear()
    applyListDiff("clear", this.items.isEmpty())
    pageSize = 0
    endReached = true
    updateEmptyState()
}
