/*
 * Turns one run of timed request samples into flat, string-valued analytics events. The
 * constructor freezes the sample list and derives summary statistics from successful samples only.
 * summaryFields adds run metadata and counts taken from each sample's network diagnostics to those
 * statistics. serverLatencyEvents emits one event per sample, then one summary event, each built
 * by buildEvent on top of a fresh commonFields map. Keys written later win, so extra fields
 * override common ones, and event_name and event_key override both.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Build
import java.util.Collections
import util.toJsonString
import util.toReadOnlyList
import util.toTimestampString

class LatencyReport(
    val netId: String,
    val runId: String,
    val startedAtMs: Long,
    val context: String,
    val metadata: DeviceMetadata,
    samples: List<Sample>,
    val durationMs: Long,
) {
    val samples: List<Sample> = samples.toReadOnlyList()
    /**
     * Only "success" samples feed the timings, but attempted counts every sample; since the list
     * is sorted, min and max are its ends, and the median averages the two middle indices, e.g.
     * [10, 20, 30, 40] uses indices 2 and 1 and gives 25.0, while an odd size hits the same index
     * twice; mean and median are null when nothing succeeded.
     */
    val stats: LatencySummary = samples
        .filter { it.outcome == "success" }
        .map { it.elapsedMs }
        .sorted()
        .let { successes ->
            LatencySummary(
                samples.size,
                successes.size,
                successes.firstOrNull(),
                successes.takeIf(List<Long>::isNotEmpty)
                    ?.sumOf(Long::toDouble)
                    ?.div(successes.size),
                successes.takeIf(List<Long>::isNotEmpty)?.let { successes ->
                    (successes[successes.size / 2] + successes[(successes.size - 1) / 2]) / 2.0
                },
                successes.lastOrNull(),
            )
        }

    /**
     * A new map is built on every call, so buildEvent can add to it without affecting other
     * events.
     */
    fun commonFields(): LinkedHashMap<String, Any?> = linkedMapOf(
        "net_id" to netId,
        "run_id" to runId,
        "schema_version" to 2,
        "method" to "GET",
        "endpoint" to "/api/v1/stat/usage",
        "environment" to metadata.environment,
        "region" to metadata.region,
        "platform" to "android",
        "arch" to metadata.arch,
        "os_version" to Build.VERSION.RELEASE,
        "app_version" to metadata.appVersion,
        "build_version" to "60080112",
        "metric" to "native_round_trip_with_core_retries",
        "retry_policy" to "core_production",
        "diagnostic_scope" to "app_core_callback_with_curl_transport",
    )

    /**
     * The summary event always uses index 0, so its key is "runId:server_latency_summary:0" and
     * cannot clash with the per-sample keys.
     */
    fun serverLatencyEvents(): List<Map<String, String>> = (
        samples.flatMap { sample ->
            listOf(
                buildEvent(
                    "server_latency_sample",
                    sample.index,
                    linkedMapOf<String, Any?>().apply {
                        // The nested network map is dropped here and its attributes are merged
                        // flat in the next step.
                        putAll(sample.toMap().filterKeys { it != "network" })
                        // Leaving out the network's schema_version keeps the common value 2, and
                        // on any other name clash the network attribute replaces the sample field.
                        putAll(sample.network.attributes.filterKeys { it != "schema_version" })
                    },
                ),
            )
        } + buildEvent("server_latency_summary", 0, summaryFields())
        ).toReadOnlyList()

    fun summaryFields(): LinkedHashMap<String, Any?> {
        // Only samples whose network_status is "collected" or "no_attempt" count towards the
        // diagnostic totals.
        val diagnostics = samples.map { it.network }.filter {
            it.attributes["network_status"] in listOf("collected", "no_attempt")
        }
        // When no samples were attempted, success_rate is 0.0 instead of dividing by zero, and 7
        // successes out of 10 give 0.7.
        return linkedMapOf<String, Any?>(
            "attempted" to stats.attempted,
            "succeeded" to stats.succeeded,
            "failed" to stats.attempted - stats.succeeded,
            "success_rate" to if (stats.attempted == 0) 0.0 else stats.succeeded.toDouble() / stats.attempted,
            "min_ms" to stats.minMs,
            "mean_ms" to stats.meanMs,
            "median_ms" to stats.medianMs,
            "max_ms" to stats.maxMs,
        ).apply {
            // complete is true only when exactly 10 samples exist; missing or non-numeric attempt
            // and retry counts count as 0, and a first-attempt success needs the first "attempts"
            // entry to have business_rc 0.
            putAll(
                linkedMapOf(
                    "started_at" to startedAtMs.toTimestampString(),
                    "duration_ms" to durationMs,
                    "requested" to 10,
                    "complete" to (samples.size == 10),
                    "network_note" to context,
                    "diagnostic_sample_count" to diagnostics.size,
                    "transport_attempt_count" to diagnostics.sumOf { (it.attributes["attempt_count"] as? Number)?.toInt() ?: 0 },
                    "retried_sample_count" to diagnostics.count { ((it.attributes["retry_count"] as? Number)?.toInt() ?: 0) > 0 },
                    "first_attempt_success_count" to diagnostics.count {
                        ((((it.attributes["attempts"] as? List<*>)?.firstOrNull() as? Map<*, *>)?.get("business_rc")) as? Number)?.toInt() == 0
                    },
                ),
            )
        }
    }

    /**
     * Maps and lists become JSON and every other value goes through a string template, so null
     * becomes "null"; the key takes the form "run:event:index", such as
     * "r1:server_latency_sample:3".
     */
    fun buildEvent(
        event: String,
        index: Int,
        extra: LinkedHashMap<String, Any?>,
    ): Map<String, String> = Collections.unmodifiableMap(
        commonFields().apply {
            putAll(extra)
            putAll(mapOf("event_name" to event, "event_key" to "$runId:$event:$index"))
        }.mapValues { (_, value) -> if (value is Map<*, *> || value is List<*>) value.toJsonString() else "$value" }
        )
}
