/*
 * Tests whether a meeting record's id equals the expected string; every kind value, including
 * unlisted ones, makes this same comparison.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import selretra.data.MeetingRecord

class StringMatchPredicate(
    val expected: String,
    val kind: Int
) : (MeetingRecord) -> Boolean {
    override fun invoke(record: MeetingRecord) = when (kind) {
        0 -> record.id == expected
        1 -> record.id == expected
        2 -> record.id == expected
        3 -> record.id == expected
        else -> record.id == expected
    }
}
