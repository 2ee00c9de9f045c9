/*
 * Immutable record of one selected attention item: its source, content, selection time in
 * milliseconds and tags.
 */
package com.velriria.funaudio.cosyvoice

data class AttentionRow(
    val id: Long,
    val sourceType: Int,
    val sourceRefId: String,
    val content: String,
    @JvmField val selectedAtMs: Long,
    val tagMain: String,
    val tagSub: List<String>,
)
