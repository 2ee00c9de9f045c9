package com.velriria.funaudio.cosyvoice

import callbacks.Provider
import json.encodeJson

/**
 * Builds the latency report payload and posts the follow-up tasks to [host]:
 *
 *  1. optionally forwards each server latency event without network_note
 *  2. optionally submits the payload and posts the result
 *  3. optionally posts whether any event failed ("failed" / "submitted")
 *  4. always posts an [UploadTask] with the payload
 */
class ReportSubmitter(
    val stripNetworkNote: Boolean,
    val request: LatencyReport,
    val reportResult: Boolean,
    val host: ServerLatencyTracker,
    val checkLatency: Boolean,
    val traceEnabled: Boolean
) : Provider {

    override fun invoke(): Any? {
        if (stripNetworkNote) {
            for (ev in request.serverLatencyEvents()) {
                host.eventReporter.apply(ev.filterKeys { it != "network_note" })
            }
        }

        val fixed = request.commonFields()
        val summary = request.summaryFields()
        // Common fields come first and summary fields overwrite keys they share; insertion order
        // is kept in the encoded JSON.
        val combined = LinkedHashMap(fixed)
        combined.putAll(summary)
        val samplesMap = mapOf("samples" to request.samples.map { it.toMap() })
        combined.putAll(samplesMap)
        val payload: String = encodeJson(combined)

        if (reportResult) {
            // A submit failure or non-string result is posted as a failed Result rather than
            // thrown.
            runCatching { host.scheduler.saveReport(request, payload) }
                .let { host.hostRef.value.post(ServiceTaskAction(2, host, it.getOrElse { e -> e })) }
        }

        if (checkLatency) {
            var hasFailure = false
            for (ev in request.serverLatencyEvents()) {
                // When the auth check fails, or the policy call throws or returns nonzero, the
                // event counts as failed.
                if (host.authCheck() as Boolean) {
                    val code = runCatching { (host.runReporter.apply(ev) as Number).toInt() }.getOrElse { -1 }
                    if (code == 0) continue
                }
                hasFailure = true
            }
            // Telemetry is checked only after every event has passed.
            if (!hasFailure) {
                val code = runCatching { (host.healthSource() as Number).toInt() }.getOrElse { -1 }
                if (code != 0) hasFailure = true
            }
            host.hostRef.value.post(
                ServiceTaskAction(3, host,
                    if (hasFailure) "failed" else "submitted")
            )
        }

        // The upload task is posted whatever the flags say, and it gets the same payload.
        host.hostRef.value.post(UploadTask(host, traceEnabled, request, payload))
        return Unit
    }
}
