/*
 * Attempted and succeeded counts, plus nullable millisecond latency statistics.
 */
package com.velriria.funaudio.cosyvoice

data class LatencySummary(val attempted: Int, val succeeded: Int, val minMs: Long?, val meanMs: Double?, val medianMs: Double?, val maxMs: Long?)
