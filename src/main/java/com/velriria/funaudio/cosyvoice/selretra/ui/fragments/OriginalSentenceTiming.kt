/*
 * Groups a numbered sentence's time span and row span with its word timings.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

data class OriginalSentenceTiming(
    val sentenceId: Int,
    val startTimeMs: Long,
    val endTimeMs: Long,
    val rangeInRow: TextSpan,
    val wordTimings: List<FragmentItem>,
)
