/*
 * Loads one page of history on the IO dispatcher. queryRecords is passed to the shared loader as
 * its fetch function, so the loader decides which offsets and limits to request.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.equity.EquityCallbackRouter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 在 IO 线程分页读取历史记录，委托给数据加载器组装。 */
internal suspend fun loadRecords(earliest: Long?, pageSize: Int): RecordPage {
    return withContext(Dispatchers.IO) {
        HistoryRetentionRefresh.instance.loadRecordPage(
            earliest,
            pageSize,
            EquityCallbackRouter(11),
            EquityCallbackRouter(12),
        ) { offset, limit ->
            queryRecords(offset, limit)
        }
    }
}
