/*
 * Runs a series of timed dispatch attempts, records each result as a Sample in the RunState, and
 * at the end builds a LatencyReport that ReportSubmitter delivers on the executor. dispatchAttempt
 * starts at most one attempt at a time, guarded by pendingAttempt. It posts a 90 s timeout on the
 * host's main handler and then calls dispatchFunction; a nonzero code records a failure and ends
 * the run. Every state change goes through updateState, which swaps in the new state, emits one
 * delivery event per channel whose status changed within the same run, and then notifies
 * listeners. onUploadResult applies an upload outcome only while its token is still the current
 * uploadToken.
 */
package com.velriria.funaudio.cosyvoice

import android.os.SystemClock
import callbacks.Completion
import callbacks.Provider
import util.toReadOnlyList

class ServerLatencyTracker(
   val hostRef: Lazy<ServerLatencyService>,
   val executor: DispatchingCallback,
   val authCheck: Provider,
   val primarySource: Provider,
   val secondarySource: Provider,
   val dispatchFunction: Completion,
   val stateListener: (Any?) -> Any?,
   val scheduler: ReportWriter,
   val runReporter: Completion,
   val healthSource: Provider,
   val settings: NetworkReportUploader,
   val eventReporter: Completion
) {
   /**
    * Non-null while an attempt is outstanding; dispatchAttempt starts nothing new until this is
    * cleared.
    */
   var pendingAttempt: RetryState? = null
   var startedAtMs: Long = 0L
   /**
    * Elapsed-realtime stamps; finishRun uses their difference, floored at zero, as the report
    * duration, and appendAttempt moves lastResultElapsed forward on every sample.
    */
   var runStartElapsed: Long = 0L
   var lastResultElapsed: Long = 0L
   /**
    * Must be set before finishRun, or requireNotNull throws there.
    */
   var deviceMetadata: DeviceMetadata? = null
   /**
    * Compared by reference in onUploadResult, so only the exact token object of the current upload
    * matches.
    */
   var uploadToken: Any? = null
   var state: RunState = RunState()
   var runId: String = ""
   /**
    * Insertion-ordered; updateState calls each listener with every new state.
    */
   val listeners: LinkedHashSet<(Any?) -> Any?> = LinkedHashSet()

   companion object {
      @JvmStatic
      fun onUploadResult(cancelAction: ServiceTaskAction, tracker: ServerLatencyTracker, token: Any?, success: Boolean) {
         // Ignore results that belong to an upload which is no longer current
         if (tracker.uploadToken !== token) {
            return
         }
         // The token is cleared before anything else, so a second result carrying the same token
         // becomes a no-op.
         tracker.uploadToken = null
         cancelAction.invoke()
         tracker.updateState(tracker.state.copy(uploadBusy = false, oss = if (success) "success" else "failed"))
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
         // A dispatch record never has callbackReceived set; its tag says either that a callback
         // is still pending (accepted) or that the dispatch was rejected.
         tracker.appendAttempt(
            attempt, resultCode, outcome, false, accepted, stage, endElapsed,
            AppSupportUtils.buildErrorResult(if (accepted) "callback_pending" else "dispatch_rejected")
         )
      }
   }

   fun deliverReport(includeLocal: Boolean, includeSls: Boolean, includeOss: Boolean) {
      val current = this.state
      // With no report built there is nothing to deliver, and deliveryBusy stays untouched.
      val report = current.report ?: return
      // Read before deliveryBusy is set, so ReportSubmitter learns whether the local status was
      // still idle.
      val wasIdle = current.local == "idle"
      updateState(this.state.copy(deliveryBusy = true))
      executor.invoke(ReportSubmitter(wasIdle, report, includeLocal, this, includeSls, includeOss))
   }

   fun finishRun(reason: String?) {
      val current = this.state
      // Only a running run finishes, so calls after the first do nothing.
      if (!current.running) {
         return
      }
      val started = this.startedAtMs
      val currentRunId = this.runId
      val metadata = requireNotNull(this.deviceMetadata)
      // Example: a start at 1000 and a last result at 4500 give 3500 ms; a last result before the
      // start gives 0.
      val duration = (lastResultElapsed - runStartElapsed).coerceAtLeast(0L)
      val report = LatencyReport(current.netId, current.runId, started, currentRunId, metadata, current.samples, duration)
      updateState(this.state.copy(running = false, report = report, message = reason.orEmpty()))
      // The finished report goes to all three channels: local, sls and oss.
      deliverReport(true, true, true)
   }

   fun dispatchAttempt() {
      if (state.running && pendingAttempt == null) {
         // authCheck must return a Boolean; false ends the run as auth_lost before any attempt is
         // created.
         if (!(authCheck.invoke() as Boolean)) {
            finishRun("auth_lost")
            return
         }
         // Attempt numbers are 1-based: with 2 samples recorded, the next attempt is 3.
         val attemptNumber = state.samples.size + 1
         val attempt = RetryState(
            attemptNumber, System.currentTimeMillis(), SystemClock.elapsedRealtime(),
            System.currentTimeMillis(), SystemClock.elapsedRealtime()
         )
         pendingAttempt = attempt
         updateState(state.copy(nativeBusy = true, attempted = attemptNumber))
         val onTimeout = ServiceTaskAction(1, this, attempt)
         val host = hostRef.value
         val timeoutRunnable = ControllerActionRunnable(onTimeout, 1)
         // The attempt times out after 90 seconds unless it is cancelled first
         host.mainHandler.postDelayed(timeoutRunnable, 90000L)
         attempt.policy = ServiceTaskAction(5, host, timeoutRunnable)
         // The start stamps are refreshed after the timeout is posted, so the second duration in
         // each sample counts from just before dispatch.
         attempt.startMs = System.currentTimeMillis()
         attempt.lastMs = SystemClock.elapsedRealtime()
         // A throw, a null or a non-number result all become code -1.
         val dispatchCode = runCatching {
            (dispatchFunction.apply(ReportEventForwarder(this, attempt)) as Number).toInt()
         }.getOrDefault(-1)
         attempt.retryCount = dispatchCode
         // Code 0 leaves the attempt pending for ReportEventForwarder; any other code invokes
         // policy, clears the attempt, records dispatch_error and ends the run.
         if (dispatchCode != 0) {
            attempt.policy.invoke()
            pendingAttempt = null
            recordDispatch(this, attempt, dispatchCode, "dispatch_error", false, "dispatch", SystemClock.elapsedRealtime())
            updateState(state.copy(nativeBusy = false))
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
      tags: NetworkMetrics
   ) {
      // Both durations are measured up to endElapsed and floored at zero, so a stamp later than
      // endElapsed gives 0 rather than a negative value.
      val record = Sample(
         attempt.type,
         attempt.timeoutMs,
         (endElapsed - attempt.maxDelayMs).coerceAtLeast(0L),
         attempt.startMs,
         (endElapsed - attempt.lastMs).coerceAtLeast(0L),
         resultCode,
         attempt.retryCount,
         outcome,
         callbackReceived,
         dispatchAccepted,
         stage,
         tags
      )
      this.lastResultElapsed = endElapsed
      val current = this.state
      // The + builds a new list, so states handed out earlier keep their own sample lists.
      updateState(current.copy(samples = (current.samples + record).toReadOnlyList()))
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
            // An unchanged status emits nothing; for example, oss moving to failed emits exactly
            // one event for channel oss.
            if (from != status) {
               val event = mapOf(
                  "net_id" to newState.netId,
                  "run_id" to currentRunId,
                  "event_name" to "server_latency_delivery",
                  "channel" to channel,
                  "from" to from,
                  "status" to status
               )
               eventReporter.apply(event)
            }
         }
      }
      // Iterating over a copy lets a listener add or remove listeners while it runs; a listener
      // removed mid-loop is skipped by the contains check.
      for (listener in listeners.toList()) {
         if (listeners.contains(listener)) {
            listener.invoke(newState)
         }
      }
   }
}
