/*
 * Immutable value pairing an id and a millisecond copy time with copied text.
 */
package com.velriria.funaudio.cosyvoice

data class CopiedItem(val id: Long, val copiedAtMs: Long, val content: String)
