/*
 * Adapts the native list callback to a plain function: records are built from the parallel arrays
 * and passed to target together with the result code, next cursor, hasMore and isLastPage. Unlike
 * ListResultContinuation it has no active check, so every callback reaches target; ResultCallback
 * matches target's function type.
 */
package com.velriria.funaudio.cosyvoice.selretra

import selretra.data.MeetingRecord

/**
 * Forwards the native list callback's result code, records, cursor and flags to [target].
 */
class ListResultForwarder(
    private val target: (Int, List<MeetingRecord>, String, Boolean, Boolean) -> Unit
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
        val items = SelreTraEngine.toMeetingRecords(
            ids, titles, summaries, meetingStartTimes, meetingEndTimes,
            sourceTypes, durationSeconds, statuses, updatedAtMs
        )
        target(resultCode, items, nextCursor, hasMore, isLastPage)
    }
}
