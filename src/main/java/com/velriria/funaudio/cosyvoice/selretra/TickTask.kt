/*
 * Re-posts itself every second on the service's handler until it is replaced or recording leaves
 * RECORDING.
 */
package com.velriria.funaudio.cosyvoice.selretra

/**
 * The recording timer: while this is the service's tick and it is RECORDING, it folds the time
 * since the last resume into recordedSeconds, reports it, and runs again a second later.
 */
class TickTask(private val service: SelreTraService) : Runnable {
    override fun run() {
        // A replaced task stops here without re-posting.
        if (service.tickTask !== this || service.state != SelreTraService.RecordingState.RECORDING) return
        // Example: 30 accumulated seconds and a resume 12.5 s ago give 42; listeners get 42000 ms.
        service.recordedSeconds = service.accumulatedSeconds + (System.currentTimeMillis() - service.resumedAtMs) / 1000
        service.broadcaster.onDurationChanged(service.recordedSeconds * 1000)
        service.handler.postDelayed(this, 1000L)
    }
}
