/*
 * Holds one asset's name, its size in bytes and its SHA-256 digest string.
 */
package com.velriria.funaudio.cosyvoice

data class AssetInfo(
    val assetName: String,
    val assetBytes: Long,
    val sha256: String
)
