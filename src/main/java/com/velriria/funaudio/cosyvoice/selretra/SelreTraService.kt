package com.velriria.funaudio.cosyvoice.selretra

/**
 * The recording state that the memo session exposes. The build holds only this part; the whole
 * service (engine calls, timers, listeners) stays in src/pending until the memo engine joins.
 */
class SelreTraService {

    /**
     * Volatile because engine callbacks may read state off the main thread, while writes go
     * through transitionTo.
     */
    @Volatile
    var state = RecordingState.IDLE
        private set

    /**
     * RecordingOverlayHost keeps the screen on only for CONNECTING and RECORDING.
     */
    enum class RecordingState {
        IDLE,
        CONNECTING,
        RECORDING,
        PAUSED,
        RESUMING,
        STOPPING,
        FINISHED
    }
}
