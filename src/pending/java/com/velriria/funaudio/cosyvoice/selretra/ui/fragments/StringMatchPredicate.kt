package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import callbacks.ValueCallback2
import selretra.data.MeetingRecord

class StringMatchPredicate(
    val expected: String,
    val kind: Int
) : ValueCallback2<MeetingRecord, Boolean> {
    /**
     * Every kind compares the meeting id for exact equality, so kind does not change the result.
     */
    override fun invoke(record: MeetingRecord) = when (kind) {
        0 -> record.meetingId == expected
        1 -> record.meetingId == expected
        2 -> record.meetingId == expected
        3 -> record.meetingId == expected
        else -> record.meetingId == expected
    }
}
