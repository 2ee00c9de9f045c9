/*
 * Pairs a piece of text with its start and end times in milliseconds and its span in the row.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

data class FragmentItem(
    val text: String,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val rangeInRow: TextSpan,
) {
    /**
     * Log output names this OriginalWordTiming, not FragmentItem.
     */
    override fun toString(): String =
        "OriginalWordTiming(text=$text, startTimeMs=$startTimeMs, endTimeMs=$endTimeMs, rangeInRow=$rangeInRow)"
}
