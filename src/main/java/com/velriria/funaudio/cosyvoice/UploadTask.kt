package com.velriria.funaudio.cosyvoice

/**
 * Either starts a latency upload for [ServerLatencyTracker] or completes a pending one,
 * depending on the constructor used.
 */
class UploadTask : () -> Unit {
    private val kind: Int
    private val owner: ServerLatencyTracker
    private val retryEnabled: Boolean
    private val payload: Any?
    private val extra: Any?

    constructor(e: ServiceTaskAction, c: ServerLatencyTracker, d: Any?, b: Boolean) {
        // Kind 1 completes a pending upload; extra holds the ServiceTaskAction passed to
        // onUploadResult.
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

                // The delivery flag is cleared before any early exit, even when retry is off.
                c.updateState(c.state.copy(deliveryBusy = false))
                if (retryEnabled) {
                    val state = c.state
                    // Skips when an upload is running or the upload already succeeded.
                    if (!state.uploadBusy && state.oss != "success") {
                        // A failed auth check marks the upload failed without uploading.
                        if (!(c.authCheck() as Boolean)) {
                            c.updateState(c.state.copy(oss = "failed"))
                        } else {
                            // A fresh token marks this upload as current so a later one can
                            // supersede it.
                            val token = Any()
                            c.uploadToken = token
                            c.updateState(c.state.copy(uploadBusy = true, oss = "uploading"))
                            val timeoutTask = ServiceTaskAction(4, c, token)
                            val timeoutRunnable = ControllerActionRunnable(timeoutTask, 1)
                            val timeoutHost = c.hostRef.value
                            // The timeout fires after 420000 ms, which is seven minutes.
                            timeoutHost.mainHandler.postDelayed(timeoutRunnable, 420_000L)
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
                            c.executor(task)
                        }
                    }
                }
            }
            else -> {
                val d = payload
                val e = extra as ServiceTaskAction
                val b = retryEnabled

                ServerLatencyTracker.onUploadResult(
                    e,
                    owner,
                    d,
                    b
                )
            }
        }
    }
}
