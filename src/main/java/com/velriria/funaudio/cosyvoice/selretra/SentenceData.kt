/*
 * Holds one recognized sentence's text, speaker, timing, translation and finality.
 */
package com.velriria.funaudio.cosyvoice.selretra

/**
 * Only index is fixed, and translations are matched to sentences by it.
 */
internal data class SentenceData(
    val index: Int,
    var text: String,
    var speakerId: String,
    var beginTimeMs: Long,
    var endTimeMs: Long = 0,
    var firstWordStartMs: Long = 0,
    var isFinal: Boolean = false,
    var translatedText: String = "",
    var segmentIndex: Int
)
