package com.velriria.funaudio.cosyvoice

import android.os.Handler
import android.os.SystemClock
import callbacks.EventCallback
import org.json.JSONObject
import java.util.concurrent.Executor

/**
 * One latency run: ten samples of the core's usage request, one at a time, then the report, saved
 * locally, sent as analytics events (sls) and uploaded (oss). State changes happen on [handler]'s
 * thread; the delivery runs on [executor].
 */
class ServerLatencyTracker(
   val handler: Handler,
   val executor: Executor,
   val authChecker: () -> Boolean,
   val startedCallback: () -> DeviceMetadata,
   val completedCallback: () -> String,
   val dispatchFunction: (StatsManager.NetworkDiagnosticsCallback) -> Int,
   val writer: ReportWriter,
   val resultPolicy: (Map<String, String>) -> Int,
   val telemetry: () -> Any?,
   val uploader: NetworkReportUploader,
   val eventReporter: (Any?) -> Any?
) {
   var baseTimeMs: Long = 0L
   var startTimeMs: Long = 0L
   var endTimeMs: Long = 0L
   var requestId: String = ""
   var sessionInfo: DeviceMetadata? = null
   var state: RunState = RunState()
   val listeners: LinkedHashSet<(RunState) -> Unit> = LinkedHashSet()
   /** The attempt in flight; a callback carrying another token is late and dropped. */
   private var attemptToken: Any? = null
   /** The upload in flight; a result carrying another token is dropped. */
   private var uploadToken: Any? = null

   fun startAttempt() {
      // At most one attempt is in flight: a new one is dispatched only while running and with no
      // pending attempt.
      if (!state.running || state.nativeBusy) return
      if (!authChecker()) {
         finishRun("auth_lost")
         return
      }
      // Attempt numbers are 1-based and follow the recorded samples.
      val index = state.samples.size + 1
      val startedAt = System.currentTimeMillis()
      val startedElapsed = SystemClock.elapsedRealtime()
      val token = Any()
      attemptToken = token
      updateState(state.copy(nativeBusy = true, attempted = index))
      val callback = CallbackBridge(EventCallback { code, json, coreElapsed ->
         handler.post { completeAttempt(token, index, startedAt, startedElapsed, code as Int, json as String, coreElapsed as Long) }
      })
      // A thrown exception counts as dispatch code -1, a failure like any non-zero code.
      val dispatchCode = runCatching { dispatchFunction(callback) }.getOrDefault(-1)
      if (dispatchCode != 0) {
         attemptToken = null
         endTimeMs = SystemClock.elapsedRealtime()
         val sample = Sample(index, startedAt, endTimeMs - startedElapsed, startedAt, 0L, null, dispatchCode, "dispatch_error",
            false, false, "dispatch", NetworkMetrics(mapOf("network_status" to "not_reached")))
         updateState(state.copy(nativeBusy = false, samples = state.samples + sample))
         finishRun("dispatch_error")
      }
   }

   private fun completeAttempt(token: Any, index: Int, startedAt: Long, startedElapsed: Long, code: Int, json: String, coreElapsedMs: Long) {
      // This identity check drops late callbacks from attempts that are no longer current.
      if (attemptToken !== token || !state.running) return
      attemptToken = null
      endTimeMs = SystemClock.elapsedRealtime()
      // Metadata that cannot be decoded becomes an error result instead of an exception.
      val attributes = runCatching { ServerLatencyService.toJavaValue(JSONObject(json)) as Map<*, *> }
         .getOrElse { mapOf("network_status" to "diagnostic_error") }
      val sample = Sample(index, startedAt, endTimeMs - startedElapsed, startedAt, coreElapsedMs, code, 0,
         if (code == 0) "success" else "api_error", true, false, "callback", NetworkMetrics(attributes))
      updateState(state.copy(nativeBusy = false, samples = state.samples + sample))
      when {
         !authChecker() -> finishRun("auth_lost")
         // A run finishes after exactly 10 samples; otherwise the next attempt is posted.
         state.samples.size == 10 -> finishRun("")
         else -> handler.post { startAttempt() }
      }
   }

   fun finishRun(reason: String) {
      val current = this.state
      // Only a running run can be finished, so the report is built and delivered once.
      if (!current.running) {
         return
      }
      val metadata = requireNotNull(this.sessionInfo)
      // Run duration spans from run start to the last recorded result, clamped at zero.
      val duration = (endTimeMs - startTimeMs).coerceAtLeast(0L)
      val report = LatencyReport(current.netId, current.runId, baseTimeMs, requestId, metadata, current.samples, duration)
      updateState(current.copy(running = false, report = report, message = reason))
      scheduleDelivery(true, true, true)
   }

   /** Delivers the report on the channels asked for; the upload step runs whatever the flags say. */
   fun scheduleDelivery(retryLocal: Boolean, retrySls: Boolean, retryOss: Boolean) {
      // With no report yet there is nothing to deliver.
      val report = state.report ?: return
      updateState(state.copy(deliveryBusy = true))
      executor.execute { ReportSubmitter(retrySls, report, retryLocal, this, retrySls, retryOss).invoke() }
   }

   fun upload(retryEnabled: Boolean, report: LatencyReport, payload: String) {
      // The busy flag is cleared before any early exit, even when the upload is not asked for.
      updateState(state.copy(deliveryBusy = false))
      if (!retryEnabled || state.uploadBusy || state.oss == "success") return
      // A failed auth check marks the upload failed without uploading.
      if (!authChecker()) {
         updateState(state.copy(oss = "failed"))
         return
      }
      val token = Any()
      uploadToken = token
      updateState(state.copy(uploadBusy = true, oss = "uploading"))
      executor.execute {
         val rc = runCatching { uploader.uploadReport(report, payload) { ok -> handler.post { onUploadResult(token, ok) } } }.getOrDefault(-1)
         if (rc != 0) handler.post { onUploadResult(token, false) }
      }
   }

   private fun onUploadResult(token: Any, success: Boolean) {
      // Ignore results that belong to an upload which is no longer current
      if (uploadToken !== token) {
         return
      }
      uploadToken = null
      updateState(state.copy(uploadBusy = false, oss = if (success) "success" else "failed"))
   }

   fun updateState(newState: RunState) {
      val previous = this.state
      this.state = newState
      val currentRunId = newState.runId
      // Report delivery status changes per channel within the same run
      if (currentRunId == previous.runId) {
         val channels = listOf(
            "local" to (previous.local to newState.local),
            "sls" to (previous.sls to newState.sls),
            "oss" to (previous.oss to newState.oss)
         )
         for ((channel, change) in channels) {
            val (from, status) = change
            if (from != status) {
               val event = mapOf(
                  "net_id" to newState.netId,
                  "run_id" to currentRunId,
                  "event_name" to "server_latency_delivery",
                  "channel" to channel,
                  "from" to from,
                  "status" to status
               )
               eventReporter.invoke(event)
            }
         }
      }
      // Iterates a copy so listeners may add or remove listeners during the callback; one removed
      // mid-loop is skipped.
      for (listener in listeners.toList()) {
         if (listeners.contains(listener)) {
            listener.invoke(newState)
         }
      }
   }
}
