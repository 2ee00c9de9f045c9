/*
 * Symbols kept by sanitizing, plus how many were dropped.
 */
package com.velriria.funaudio.cosyvoice

data class SanitizeResult(
    val symbols: List<String>,
    val dropped: Int
)
