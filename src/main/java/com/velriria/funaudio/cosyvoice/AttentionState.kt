/*
 * Immutable snapshot of one attention entry's flags, id, origin and content.
 */
package com.velriria.funaudio.cosyvoice

data class AttentionState(
    val exists: Boolean,
    val active: Boolean,
    val attentionId: Long,
    val origin: Int,
    val content: String,
)
