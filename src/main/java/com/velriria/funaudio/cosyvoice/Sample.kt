/*
 * Records one timed request from a latency run, including native and core timings, outcome flags
 * and its network metrics, and toMap renders it as ordered report fields.
 */
package com.velriria.funaudio.cosyvoice

import util.toTimestampString

data class Sample(
    val index: Int,
    val startedAt: Long,
    val elapsedMs: Long,
    val coreStartedAt: Long,
    val coreElapsedMs: Long,
    val code: Int?,
    val dispatchRc: Int,
    val outcome: String,
    val callbackReceived: Boolean,
    val nativePending: Boolean,
    val phase: String,
    val network: NetworkMetrics,
) {
    /**
     * The completion times are derived rather than measured: a start of 1000 with an elapsed time
     * of 250 formats 1250, and the core pair works the same way; result_code may be null.
     */
    fun toMap(): LinkedHashMap<String, Any?> = linkedMapOf(
        "index" to index,
        "started_at" to startedAt.toTimestampString(),
        "completed_at" to (startedAt + elapsedMs).toTimestampString(),
        "completed_at_source" to "native_start_plus_elapsed",
        "elapsed_ms" to elapsedMs,
        "core_started_at" to coreStartedAt.toTimestampString(),
        "core_completed_at" to (coreStartedAt + coreElapsedMs).toTimestampString(),
        "core_elapsed_ms" to coreElapsedMs,
        "outcome" to outcome,
        "result_code" to code,
        "dispatch_rc" to dispatchRc,
        "callback_received" to callbackReceived,
        "native_pending" to nativePending,
        "phase" to phase,
        "network" to network.attributes,
    )
}
