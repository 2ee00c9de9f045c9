package com.velriria.funaudio.cosyvoice

/**
 * File entry with its size in bytes and a SHA-256 digest string.
 */
data class Asset(
    val name: String,
    val bytes: Long,
    val sha256: String
)
