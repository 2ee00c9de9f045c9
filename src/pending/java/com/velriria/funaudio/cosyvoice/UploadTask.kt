package com.velriria.funaudio.cosyvoice

/**
 * Either starts a latency upload for [ServerLatencyTracker] or completes a pending one,
 * depending on the constructor used.
 */
internal class UploadTask : () -> Unit {
    private val kind: Int
    private val owner: ServerLatencyTracker
    private val retryEnabled: Boolean
    private val payload: Any?
    private val extra: Any?

    constructor(e: ServiceTaskAction, c: ServerLatencyTracker, d: Any?, b: Boolean) {
        // Kind 1 completes a pending upload; extra holds the ServiceTaskAction passed to
        // completeIfCurrent.
        kind = 1
        owner = c
        retryEnabled = b
        payload = d
        extra = e
    }

    constructor(c: ServerLatencyTracker, b: Boolean, d: LatencyReport, e: String) {
        // Kind 0 starts an upload; payload must be a LatencyReport and extra a String.
        kind = 0
        owner = c
        retryEnabled = b
        payload = d
        extra = e
    }

    override fun invoke() {
        when (kind) {
            0 -> {
                val c = owner

                // The poll flag is cleared before any early exit, even when retry is off.
                c.updateState(c.state.copy(hasStartedPoll = false))
                if (retryEnabled) {
                    val state = c.state
                    // Skips when an upload is running or the poll already succeeded.
                    if (!state.isUploading && state.pollStage != "success") {
                        // A failed auth check marks the poll failed without uploading.
                        if (!(c.authChecker() as Boolean)) {
                            c.updateState(c.state.copy(pollStage = "failed"))
                        } else {
                            // A fresh token marks this upload as current so a later one can
                            // supersede it.
                            val token = Any()
                            c.activeToken = token
                            c.updateState(c.state.copy(isUploading = true, pollStage = "uploading"))
                            val timeoutTask = ServiceTaskAction(4, c, token)
                            val timeoutRunnable = ControllerActionRunnable(timeoutTask, 1)
                            val timeoutHost = c.timeoutHost.value as TimeoutScheduler
                            // The timeout fires after 420000 ms, which is seven minutes.
                            timeoutHost.handler.postDelayed(timeoutRunnable, 420_000L)
                            // Passed to the probe task so it can cancel the pending timeout.
                            val timeoutTimer =
                                ServiceTaskAction(5, timeoutHost, timeoutRunnable)
                            val task = LatencyProbeTask(
                                c,
                                payload as LatencyReport,
                                extra as String,
                                token,
                                timeoutTimer
                            )
                            c.taskRunner(task)
                        }
                    }
                }
            }
            else -> {
                val d = payload
                val e = extra as ServiceTaskAction
                val b = retryEnabled

                ServerLatencyTracker.completeIfCurrent(
                    e,
                    owner,
                    d,
                    b
                )
            }
        }
    }
}
