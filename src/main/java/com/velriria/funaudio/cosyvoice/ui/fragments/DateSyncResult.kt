/*
 * Carries an optional record array, an optional skip reason and a requested count.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager

data class DateSyncResult(
    val records: Array<HistoryManager.Record>?,
    val skipReason: String?,
    val requestedCount: Int
)
