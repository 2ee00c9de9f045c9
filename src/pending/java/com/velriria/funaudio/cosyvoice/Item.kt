package com.velriria.funaudio.cosyvoice

/**
 * Holds one copied piece of content with its id and copy time.
 */
internal data class Item(val id: Long, val copiedAtMs: Long, val content: String)
