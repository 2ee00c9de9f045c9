/*
 * Drives one recording session: it forwards start, pause, resume and finish requests to
 * SelreTraEngine and keeps the current RecordingState. State changes go through transitionTo,
 * which announces them via broadcaster. Start, pause and resume leave the state change to the
 * engine callback, while stop, stop completion and the error reset set states directly. Elapsed
 * time builds up from resumedAtMs into accumulatedSeconds whenever ticking stops. Delayed tasks
 * are posted on the main handler and removed before they are replaced or the session ends.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.os.Handler
import android.os.Looper
import com.velriria.funaudio.cosyvoice.selretra.models.SelreTraAnnotation
import com.velriria.funaudio.cosyvoice.tools.Logger
import callbacks.ActionCallback
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private const val TAG = "SelreTraService"

/**
 * Exposed to callers through graceDelayMs.
 */
private const val GRACE_FULL_MS = 1_500L

/**
 * Shared by pause and resume: pausing at 1000 ms makes a resume at 1400 ms ignored and a resume at
 * 1600 ms accepted.
 */
private const val MIN_TOGGLE_INTERVAL_MS = 600L

private const val STOP_FALLBACK_TIMEOUT_MS = 60_000L

class SelreTraService {

    @JvmField
    var currentRecord: RecordSession? = null

    @JvmField
    var recordedSeconds: Long = 0L
    @JvmField
    var accumulatedSeconds: Long = 0L
    @JvmField
    var resumedAtMs: Long = 0L

    @JvmField
    var tickTask: TickTask? = null
    var lastToggleMs: Long = 0L

    var pendingTask: ServiceTimeoutTask? = null

    @JvmField
    var audioFocusLost = false
    @JvmField
    var audioFocusGraceTask: ServiceTimeoutTask? = null
    private var stopFallbackTask: ServiceTimeoutTask? = null

    var scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Copy-on-write lets listeners be added or removed while a broadcast iterates over them.
     */
    val listeners = CopyOnWriteArrayList<SelreTraListener>()
    @JvmField
    internal val broadcaster = ListenerBroadcaster(this)
    @JvmField
    val handler = Handler(Looper.getMainLooper())

    /**
     * Volatile so threads other than the writer see the latest state.
     */
    @Volatile
    @JvmField
    var state = RecordingState.IDLE

    /**
     * Empty means no record: uploadAnnotationsNow does nothing, and resetToIdleAfterError puts it
     * back to empty.
     */
    @JvmField
    var recordId = ""

    var source: String? = "tab_bar"

    internal val engineCallback = EngineCallbackAdapter(this)

    val pendingAnnotations = mutableListOf<AnnotationData>()

    val graceDelayMs: Long = GRACE_FULL_MS

    /**
     * Runs the action at once on the main thread; otherwise posts it to handler.
     */
    fun runOnMainThread(action: ActionCallback) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
            return
        }
        handler.post { action() }
    }

    /**
     * Starts a new recording: the engine gets the languages and this service's callback, then
     * records under [title]. The move to CONNECTING and RECORDING comes from the engine's state
     * callback.
     */
    fun startRecording(title: String, audioLanguage: String, targetLanguage: String): Boolean {
        // Only IDLE can start; any other state returns false without touching the engine.
        if (state != RecordingState.IDLE) return false
        SelreTraEngine.configure(audioLanguage, targetLanguage)
        // The callback is registered before startRecording, so state events from the start reach
        // this service.
        SelreTraEngine.setRecordingCallback(engineCallback)
        accumulatedSeconds = 0L
        recordedSeconds = 0L
        val started = SelreTraEngine.startRecording(title)
        // A failed start goes back through the error reset, which also detaches the callback.
        if (!started) resetToIdleAfterError("start_failed")
        return started
    }

    fun addListener(listener: SelreTraListener) {
        // Duplicates, judged by equals, are ignored.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            Logger.i(TAG, "addListener: count=${listeners.size}")
        }
    }

    fun removeListener(listener: SelreTraListener) {
        if (listeners.remove(listener)) {
            Logger.i(TAG, "removeListener: count=${listeners.size}")
        }
    }

    fun pauseRecording() {
        if (state != RecordingState.RECORDING) {
            Logger.w(TAG, "pauseRecording rejected: cause=cancel_error state=$state")
            return
        }

        val now = System.currentTimeMillis()
        // lastToggleMs of 0 means no toggle yet, so the first pause is never throttled.
        if (lastToggleMs > 0 && now - lastToggleMs < MIN_TOGGLE_INTERVAL_MS) {
            Logger.w(TAG, "pauseRecording: throttled (< ${MIN_TOGGLE_INTERVAL_MS}ms since last toggle), ignored, cause=rapid_toggle")
            return
        }
        lastToggleMs = now

        // No transitionTo here; the state stays RECORDING in this method while ticking stops and
        // the elapsed time is folded in.
        SelreTraEngine.stopRecording()
        tickTask?.let { handler.removeCallbacks(it) }
        tickTask = null
        accumulateElapsed()
    }

    fun resumeRecording() {
        if (state != RecordingState.PAUSED) {
            Logger.w(TAG, "resumeRecording rejected: cause=cancel_error state=$state")
            return
        }

        val now = System.currentTimeMillis()
        if (lastToggleMs > 0 && now - lastToggleMs < MIN_TOGGLE_INTERVAL_MS) {
            Logger.w(TAG, "resumeRecording: throttled (< ${MIN_TOGGLE_INTERVAL_MS}ms since last toggle), ignored, cause=rapid_toggle")
            return
        }
        lastToggleMs = now

        // Resumes under the same recordId; ticking and resumedAtMs are not touched here.
        SelreTraEngine.resumeRecording(recordId)
    }

    fun stopRecording() {
        if (state != RecordingState.RECORDING
            && state != RecordingState.PAUSED
            && state != RecordingState.RESUMING
        ) {
            Logger.w(TAG, "stopRecording rejected: cause=cancel_error state=$state")
            return
        }

        tickTask?.let { handler.removeCallbacks(it) }
        tickTask = null
        accumulateElapsed()
        clearAudioFocusGrace()
        // STOPPING is set before annotations are uploaded and finishRecording is called, and it
        // makes a repeated stopRecording fail the state check.
        transitionTo(RecordingState.STOPPING)

        pendingTask?.let { handler.removeCallbacks(it) }
        pendingTask = null
        uploadAnnotationsNow()

        // When the engine refuses to finish, the session completes at once to FINISHED without
        // arming the fallback.
        val finished = SelreTraEngine.finishRecording(recordId)
        if (!finished) {
            Logger.e(TAG, "stopRecording failed: cause=protocol_error reason=finish_recording_false")
            handleStopComplete()
            return
        }

        // Removes any earlier fallback, so only one is ever pending.
        stopFallbackTask?.let { handler.removeCallbacks(it) }
        val fallbackTask = ServiceTimeoutTask(this, 1)
        stopFallbackTask = fallbackTask
        // Fallback in case the stop completion never arrives
        handler.postDelayed(fallbackTask, STOP_FALLBACK_TIMEOUT_MS)
    }

    /**
     * Reached when finishRecording fails here; it cancels the pending stop fallback, disconnects
     * and ends in FINISHED.
     */
    fun handleStopComplete() {
        Logger.d(TAG, "handleStopComplete")
        cancelStopFallbackTask()

        SelreTraEngine.disconnect()

        tickTask?.let { handler.removeCallbacks(it) }
        tickTask = null
        accumulateElapsed()
        transitionTo(RecordingState.FINISHED)
    }

    fun resetToIdleAfterError(reason: String) {
        Logger.w(TAG, "resetToIdleAfterError: from=$state to=${RecordingState.IDLE} reason=$reason")

        tickTask?.let { handler.removeCallbacks(it) }
        tickTask = null
        accumulateElapsed()
        cancelStopFallbackTask()
        clearAudioFocusGrace()

        // The callback is detached and the engine disconnected before the state returns to IDLE.
        SelreTraEngine.setRecordingCallback(null)
        SelreTraEngine.disconnect()

        // Clearing recordId makes later uploadAnnotationsNow calls return early.
        recordId = ""
        transitionTo(RecordingState.IDLE)
    }

    // Adds the seconds since the last resume to the running total
    fun accumulateElapsed() {
        // resumedAtMs of 0 marks the timer as not running, so repeated calls add nothing. For
        // example, resumed at 10000 and called at 25700, 15 s are added and the 700 ms remainder
        // is dropped by integer division.
        if (resumedAtMs > 0) {
            accumulatedSeconds += (System.currentTimeMillis() - resumedAtMs) / 1000
            recordedSeconds = accumulatedSeconds
            resumedAtMs = 0L
        }
    }

    fun cancelStopFallbackTask() {
        stopFallbackTask?.let { handler.removeCallbacks(it) }
        stopFallbackTask = null
    }

    fun transitionTo(newState: RecordingState) {
        // Repeating the same state neither logs nor broadcasts.
        if (state != newState) {
            Logger.i(TAG, "transitionTo: from=$state to=$newState reason=recording_state_change")
            state = newState
            broadcaster.onStateChanged(newState)
        }
    }

    fun uploadAnnotationsNow() {
        if (recordId.isEmpty() || pendingAnnotations.isEmpty()) return

        Logger.d(TAG, "uploadAnnotationsNow: ${pendingAnnotations.size} annotations for recordId=$recordId")

        // Works on a copy of pendingAnnotations; the list itself is left as it is here.
        val dataList = pendingAnnotations.toList().map {
            SelreTraAnnotation(
                it.annotationId,
                recordId,
                it.text,
                it.anchorMs,
                it.endTimeMs,
                0L,
                0L
            )
        }

        // Runs on the IO scope, so stopRecording continues to finishRecording without waiting for
        // the upload.
        scope.launch {
            SelreTraManager.clearDelayedAnnotations(dataList) { }
        }
    }

    fun clearAudioFocusGrace() {
        audioFocusLost = false
        audioFocusGraceTask?.let { handler.removeCallbacks(it) }
        audioFocusGraceTask = null
        Logger.d(TAG, "Audio focus regained, grace period cleared")
    }

    /**
     * Takes the record id and annotations explicitly; a nonzero return code is only logged, never
     * thrown.
     */
    suspend fun uploadAnnotationsNow(recordId: String, annotations: ArrayList<SelreTraAnnotation>) {
        val rc = SelreTraEngine.editAnnotations(recordId, annotations)
        if (rc != 0) {
            Logger.w("SelreTraService", "editAnnotations failed cause=recv_error rc=$rc")
        } else {
            Logger.d("SelreTraService", "editAnnotations success count=${annotations.size}")
        }
    }

    /**
     * Within this class only STOPPING, FINISHED and IDLE are set; the other states appear here
     * only in the guard checks.
     */
    enum class RecordingState {
        IDLE,
        CONNECTING,
        RECORDING,
        PAUSED,
        RESUMING,
        STOPPING,
        FINISHED,
        REGISTERING,
        RETAINING,
        FAILED
    }
}
