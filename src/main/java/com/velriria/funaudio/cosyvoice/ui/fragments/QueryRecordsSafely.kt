/*
 * Fetches the newest records starting at offset 0 and logs any failure, returning null in its
 * place.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.CancellationException

/**
 * silentRefresh 使用：查询最近的原始记录，查询失败时返回 null。
 *
 * CancellationException 必须向上传播（挂起取消语义）。
 */
internal fun queryRecordsSafely(recentLimit: Int): Array<HistoryManager.Record>? {
    return try {
        HistoryManager.query(recentLimit, 0)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Logger.e("InputMethodHistoryFrag", "silentRefresh query failed, cause=${e.message}")
        null
    }
}
