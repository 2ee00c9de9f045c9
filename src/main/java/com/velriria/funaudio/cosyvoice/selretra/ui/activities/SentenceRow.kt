package com.velriria.funaudio.cosyvoice.selretra.ui.activities

/**
 * One row of the live transcript: the sentences of one speaker group joined into one text (and
 * one translation), with each sentence's [start, end) offsets in it.
 */
internal data class SentenceRow(
    val number: Int,
    val colorIndex: Int,
    val showHeader: Boolean,
    val startTimeMs: Long,
    val text: String,
    val textSpans: List<Pair<Int, Int>>,
    val textItems: List<DetailItem>,
    val translation: String,
    val translationSpans: List<Pair<Int, Int>>,
    val translationItems: List<DetailItem>,
    val items: List<DetailItem>
)
