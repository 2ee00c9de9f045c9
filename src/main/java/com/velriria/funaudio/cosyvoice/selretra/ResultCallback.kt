/*
 * Delivers a list result to a suspending caller as the record ids from the call flagged
 * isLastPage; earlier pages and the cursor are ignored.
 */
package com.velriria.funaudio.cosyvoice.selretra

import kotlinx.coroutines.CancellableContinuation
import selretra.data.MeetingRecord
import kotlin.coroutines.resume

class ResultCallback(private val continuation: CancellableContinuation<List<String>>) :
    (Int, List<MeetingRecord>, String, Boolean, Boolean) -> Unit {
    override fun invoke(totalCount: Int, records: List<MeetingRecord>, cursor: String, hasMore: Boolean, isLastPage: Boolean) {
        if (isLastPage && continuation.isActive) {
            continuation.resume(records.map { it.id })
        }
    }
}
