package com.velriria.funaudio.cosyvoice

import android.os.SystemClock
import callbacks.Listener
import callbacks.Provider
import host.HostRef
import lists.ListCopies

class ServerLatencyTracker(
   connector: android.taobao.windvane.connect.a_2,
   val hostRef: HostRef,
   val executor: DispatchingCallback,
   val authCheck: Provider,
   val primarySource: ValueSource,
   val secondarySource: ValueSource,
   val dispatchFunction: ValueFunction,
   val stateListener: Listener,
   val scheduler: TaskScheduler,
   val runReporter: ValueFunction,
   val healthSource: ValueSource,
   val settings: SettingsSource,
   val eventReporter: ValueFunction
) {
   var pendingAttempt: RetryState? = null
   var startedAtMs: Long = 0L
   var runStartElapsed: Long = 0L
   var lastResultElapsed: Long = 0L
   var deviceMetadata: DeviceMetadata? = null
   var uploadToken: Any? = null
   var state: RunState = RunState()
   var runId: String = ""
   val listeners: LinkedHashSet<Listener> = LinkedHashSet()

   companion object {
      @JvmStatic
      fun onUploadResult(cancelAction: DeferredAction, tracker: ServerLatencyTracker, token: Any?, success: Boolean) {
         // Ignore results that belong to an upload which is no longer current
         if (tracker.uploadToken !== token) {
            return
         }
         tracker.uploadToken = null
         cancelAction.invoke()
         tracker.updateState(tracker.state.copy(uploading = false, ossStatus = if (success) "success" else "failed"))
      }

      @JvmStatic
      fun recordDispatch(
         tracker: ServerLatencyTracker,
         attempt: RetryState,
         resultCode: Int?,
         outcome: String,
         accepted: Boolean,
         stage: String,
         endElapsed: Long
      ) {
         tracker.appendAttempt(
            attempt, resultCode, outcome, false, accepted, stage, endElapsed,
            OutcomeTagFactory.of(if (accepted) "callback_pending" else "dispatch_rejected")
         )
      }
   }

   fun deliverReport(includeLocal: Boolean, includeSls: Boolean, includeOss: Boolean) {
      val current = this.state
      // With no report yet there is nothing to deliver, so the call does nothing.
      val report = current.report ?: return
      // Captured before delivering is set, so the delivery task learns whether the local channel
      // had not yet been attempted.
      val wasIdle = current.localStatus == "idle"
      updateState(this.state.copy(delivering = true))
      executor.invoke(ReportDelivery(wasIdle, report, includeLocal, this, includeSls, includeOss))
   }

   fun finishRun(reason: String?) {
      val current = this.state
      // Only a running run can be finished; later calls after the first are ignored, so the report
      // is built and delivered once.
      if (!current.running) {
         return
      }
      val started = this.startedAtMs
      val currentRunId = this.runId
      val metadata = requireNotNull(this.deviceMetadata)
      // Run duration spans from run start to the last recorded result, clamped at zero so a run
      // with no results reports 0 rather than a negative value.
      val duration = (lastResultElapsed - runStartElapsed).coerceAtLeast(0L)
      val report = LatencyReport(current.netId, current.runId, started, currentRunId, metadata, current.attempts, duration)
      updateState(this.state.copy(running = false, report = report, stopReason = reason))
      deliverReport(true, true, true)
   }

   fun dispatchAttempt() {
      // At most one attempt is in flight: a new one is dispatched only while running and with no
      // pending attempt.
      if (state.running && pendingAttempt == null) {
         if (!(authCheck.invoke() as Boolean)) {
            finishRun("auth_lost")
            return
         }
         // Attempt numbers are 1-based and follow the recorded attempts, e.g. after three recorded
         // attempts the next is number 4.
         val attemptNumber = state.attempts.size + 1
         val attempt = RetryState(
            attemptNumber, System.currentTimeMillis(), SystemClock.elapsedRealtime(),
            System.currentTimeMillis(), SystemClock.elapsedRealtime()
         )
         pendingAttempt = attempt
         updateState(state.copy(attemptInFlight = true, attemptCount = attemptNumber))
         val onTimeout = DeferredAction(1, this, attempt)
         val host = hostRef.value as UpdatePolicyHelperHost
         val timeoutRunnable = ActionRunnable(onTimeout, 1)
         // The attempt times out after 90 seconds unless it is cancelled first
         host.handler.postDelayed(timeoutRunnable, 90000L)
         attempt.cancelTimeout = DeferredAction(5, host, timeoutRunnable)
         // Dispatch times are taken after the timeout is posted, so the dispatch-relative duration
         // excludes the scheduling work.
         attempt.dispatchedAtMs = System.currentTimeMillis()
         attempt.dispatchedElapsed = SystemClock.elapsedRealtime()
         // A thrown exception or a non-number result counts as dispatch code -1, which is treated
         // as a failure like any non-zero code.
         val dispatchCode = runCatching {
            (dispatchFunction.invoke(DispatchRequest(this, attempt)) as Number).toInt()
         }.getOrDefault(-1)
         attempt.dispatchCode = dispatchCode
         // On a failed dispatch the timeout is cancelled and the pending slot cleared before
         // finishing, so the timeout cannot fire for an attempt that is already recorded.
         if (dispatchCode != 0) {
            attempt.cancelTimeout.invoke()
            pendingAttempt = null
            recordDispatch(this, attempt, dispatchCode, "dispatch_error", false, "dispatch", SystemClock.elapsedRealtime())
            updateState(state.copy(attemptInFlight = false))
            finishRun("dispatch_error")
         }
      }
   }

   fun appendAttempt(
      attempt: RetryState,
      resultCode: Int?,
      outcome: String,
      callbackReceived: Boolean,
      dispatchAccepted: Boolean,
      stage: String,
      endElapsed: Long,
      tags: OutcomeTags
   ) {
      val record = AttemptRecord(
         attempt.attemptNumber,
         attempt.startedAtMs,
         (endElapsed - attempt.startedElapsed).coerceAtLeast(0L),
         attempt.dispatchedAtMs,
         (endElapsed - attempt.dispatchedElapsed).coerceAtLeast(0L),
         resultCode,
         attempt.dispatchCode,
         outcome,
         callbackReceived,
         dispatchAccepted,
         stage,
         tags
      )
      // Marks the end of the run's measured span that finishRun uses.
      this.lastResultElapsed = endElapsed
      val current = this.state
      updateState(current.copy(attempts = ListCopies.copyOf(current.attempts + record)))
   }

   fun updateState(newState: RunState) {
      val previous = this.state
      this.state = newState
      val currentRunId = newState.runId
      // Report delivery status changes per channel within the same run
      if (currentRunId == previous.runId) {
         val channels = listOf(
            "local" to (previous.localStatus to newState.localStatus),
            "sls" to (previous.slsStatus to newState.slsStatus),
            "oss" to (previous.ossStatus to newState.ossStatus)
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
