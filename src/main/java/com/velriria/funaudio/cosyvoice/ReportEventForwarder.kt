package com.velriria.funaudio.cosyvoice

import callbacks.EventCallback

/**
 * Forwards an (int, JSON string, long) callback result to [host] as a task for [sink].
 */
class ReportEventForwarder(
    val host: ServerLatencyTracker,
    val sink: RetryState
) : EventCallback {
    override fun onAction(event: Any?, data: Any?, context: Any?): Any? {
        // The three arguments must be Int, String and Long; the task is posted rather than run on
        // the calling thread.
        host.hostRef.value.post(DiagnosticCompletionTask(host, sink, event as Int, data as String, context as Long))
        return Unit
    }
}
