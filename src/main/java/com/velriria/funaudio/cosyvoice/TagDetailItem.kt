/*
 * Tag detail record; as a data class, its equality and copy cover all seven fields, and tagSub may
 * hold null entries.
 */
package com.velriria.funaudio.cosyvoice

data class TagDetailItem(
    val summaryId: String,
    val content: String,
    val support: String,
    val tagMain: String,
    val tagSub: List<String?>,
    val starred: Boolean,
    val edited: Boolean
)
