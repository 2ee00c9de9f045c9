/*
 * Reads one page of raw records and throws an exception rather than returning null.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager

/** 分页查询原始 Record，查询结果为 null 时抛出异常。 */
internal fun queryRecords(offset: Int, limit: Int): List<HistoryManager.Record> {
    // HistoryManager.query takes the limit before the offset, the reverse of this function's
    // parameters.
    val raw = HistoryManager.query(limit, offset)
        ?: throw IllegalStateException("history query returned null")
    return raw.toList()
}
