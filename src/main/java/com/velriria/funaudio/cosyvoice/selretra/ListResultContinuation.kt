/*
 * Adapts the native list callback to a suspending caller. The parallel arrays are turned into
 * MeetingRecord objects, and the continuation resumes with the result code and those records. The
 * cursor and paging flags are dropped, so the caller receives a single page.
 */
package com.velriria.funaudio.cosyvoice.selretra

import kotlinx.coroutines.CancellableContinuation
import selretra.data.MeetingRecord
import kotlin.coroutines.resume

/**
 * Bridges the native list callback to a continuation, resuming with (resultCode, items).
 */
class ListResultContinuation(
    private val continuation: CancellableContinuation<Pair<Int, List<MeetingRecord>>>
) : SelreTraEngine.NativeListCallback {
    override fun onListResult(
        resultCode: Int,
        ids: Array<String>,
        titles: Array<String>,
        summaries: Array<String>,
        meetingStartTimes: Array<String>,
        meetingEndTimes: Array<String>,
        sourceTypes: IntArray,
        durationSeconds: IntArray,
        statuses: IntArray,
        updatedAtMs: LongArray,
        nextCursor: String,
        hasMore: Boolean,
        isLastPage: Boolean
    ) {
        // Work is skipped when the caller was cancelled or has already been resumed, so a late or
        // repeated callback cannot resume it twice.
        if (continuation.isActive) {
            val items = SelreTraEngine.toMeetingRecords(
                ids, titles, summaries, meetingStartTimes, meetingEndTimes,
                sourceTypes, durationSeconds, statuses, updatedAtMs
            )
            continuation.resume(resultCode to items)
        }
    }
}
