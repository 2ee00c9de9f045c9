/*
 * Holds one row of source text with an optional translation, the speaker's details and header
 * flag, and sentence timings for both the source and the translation.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import java.util.ArrayList

data class OriginalTextRow(
    val speakerId: String,
    val speakerName: String,
    val startTimeMs: Long,
    val sourceText: String,
    val translation: String?,
    val sentenceTimings: ArrayList<OriginalSentenceTiming>,
    val translationSentenceTimings: ArrayList<OriginalSentenceTiming>,
    val showHeader: Boolean,
    val avatarColor: Int,
    val segmentIndex: Int,
    val paragraphId: String,
    val speakerNumber: Int,
) {
    /**
     * Prints under the name OriginalRow, with every field in declaration order, including both
     * full timing lists.
     */
    override fun toString(): String =
        "OriginalRow(speakerId=$speakerId, speakerName=$speakerName, startTimeMs=$startTimeMs, " +
            "sourceText=$sourceText, translation=$translation, sentenceTimings=$sentenceTimings, " +
            "translationSentenceTimings=$translationSentenceTimings, showHeader=$showHeader, " +
            "avatarColor=$avatarColor, segmentIndex=$segmentIndex, paragraphId=$paragraphId, " +
            "speakerNumber=$speakerNumber)"
}
