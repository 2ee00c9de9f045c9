package com.velriria.funaudio.cosyvoice.selretra.ui.activities

/**
 * Every field, mutable ones included, feeds equals and hashCode. Only index is fixed.
 */
data class DetailItem(
    val index: Int,
    var text: String,
    var isFinal: Boolean,
    var speakerId: String,
    var timeMs: Long,
    var translatedText: String,
    var segmentIndex: Int
)
