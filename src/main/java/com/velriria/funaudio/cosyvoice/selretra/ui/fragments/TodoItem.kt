package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

private val nextId = IdSequence.counter

/**
 * Each instance gets a new stableId from a shared counter unless one is passed, so copies made
 * with copy() keep the same id.
 */
data class TodoItem(
    val id: String,
    var name: String,
    var status: Int,
    var todoType: Int,
    val translatedName: String,
    var isDraft: Boolean,
    val createdAtMs: Long,
    var completedAtMs: Long = 0L,
    var updatedAtMs: Long,
    val stableId: Long = nextId.incrementAndGet(),
)
