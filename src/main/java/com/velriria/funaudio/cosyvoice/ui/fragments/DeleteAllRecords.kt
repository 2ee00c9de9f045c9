/*
 * Removes every stored record by deleting across the widest possible date range.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程删除全部历史记录，返回本地受影响条数。 */
internal suspend fun deleteAllRecords(): Int {
    return withContext(Dispatchers.IO) {
        // The range 0 to Long.MAX_VALUE covers any non-negative timestamp.
        HistoryManager.deleteByDateRange(0L, Long.MAX_VALUE)
    }
}
