package com.velriria.funaudio.cosyvoice.globalvoice

import android.Manifest
import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Toast
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.VoiceCoordinator
import com.velriria.funaudio.cosyvoice.tools.Logger
import chip.ChipDelegateHost
import starter.RecordingServiceStarter

/**
 * Global voice input: once the user enables the service, a bubble floats over another app's
 * focused text field; a tap records through the keyboard's voice engine, a second tap stops, and
 * the words are written into that field through this app's keyboard when it is the field's input
 * method, else through its accessibility node; the service is told how the write ended.
 */
class GlobalVoiceAccessibilityService : AccessibilityService(), ChipDelegateHost {
    enum class State { HIDDEN, STARTING, RECORDING, PROCESSING }

    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    lateinit var window: GlobalVoiceWindow
    var coordinator: VoiceCoordinator? = null

    @JvmField
    var state = State.HIDDEN
    @JvmField
    var sessionActive = false
    @JvmField
    var sessionId = 0L
    @JvmField
    var outputMode: AppPreferences.OutputMode? = null
    @JvmField
    var pendingResult: String? = null
    @JvmField
    var pendingQuery: String? = null
    @JvmField
    var translationText: String? = null
    @JvmField
    var currentTaskId: String? = null
    @JvmField
    var launchingActivity = false
    @JvmField
    var timeoutTask: Runnable? = null
    /** Ends a session stuck starting or processing (GlobalVoiceTask kind 1). */
    @JvmField
    val sessionTimeoutTask: Runnable = GlobalVoiceTask(1, this)

    /** The focused editable field of the active window, over which the bubble shows. */
    var focusedNode: AccessibilityNodeInfo? = null
    /** The field the current session writes into, with its text when the session started. */
    var target: GlobalVoiceTarget? = null
    /** The session's write through this app's keyboard, when the field's input method is it. */
    var imeTarget: GlobalVoiceImeTarget? = null
    private val accountListener = GlobalVoiceAccountListener(this)

    override fun onServiceConnected() {
        super.onServiceConnected()
        instance = this
        window = GlobalVoiceWindow(this)
        window.listener = { onBubbleTap() }
        coordinator = VoiceCoordinator(this, GlobalVoicePanelListener(this))
        AccountManager.addStateChangeListener(accountListener)
        Logger.i(TAG, "connected")
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_CONNECTION_CHANGED))
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {
        if (event.eventType != AccessibilityEvent.TYPE_VIEW_FOCUSED &&
            event.eventType != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
        ) return
        // The bubble follows the focused editable field; a session keeps its own target.
        val node = event.source
        focusedNode = if (node != null && node.isEditable) node else null
        refreshBubble()
    }

    override fun onInterrupt() {
        cancelSession("interrupt")
    }

    override fun onUnbind(intent: Intent?): Boolean {
        cancelSession("unbind")
        if (::window.isInitialized) window.hide()
        AccountManager.removeStateChangeListener(accountListener)
        coordinator?.cancelSession()
        if (instance === this) instance = null
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(ACTION_CONNECTION_CHANGED))
        return super.onUnbind(intent)
    }

    /** The bubble shows over a focused field, and stays while a session runs. */
    fun refreshBubble() {
        if (!::window.isInitialized) return
        if (focusedNode != null || sessionActive) window.show() else window.hide()
        updateOverlay()
    }

    fun updateOverlay() {
        window.setState(state)
    }

    fun setState(state: State, reason: String) {
        Logger.i(TAG, "state from=${this.state} to=$state reason=$reason sessionId=$sessionId")
        this.state = state
        // A processing session that gets no result in time is ended by the timeout.
        if (state == State.PROCESSING) {
            mainHandler.removeCallbacks(sessionTimeoutTask)
            mainHandler.postDelayed(sessionTimeoutTask, PROCESSING_TIMEOUT_MS)
        }
        updateOverlay()
    }

    /** A tap on the bubble: record when idle, stop when recording, cancel while starting or processing. */
    fun onBubbleTap() {
        when (state) {
            State.HIDDEN -> startSession()
            State.RECORDING -> coordinator?.stopVoiceInput()
            else -> cancelSession("user_cancel")
        }
    }

    fun startSession() {
        val node = focusedNode ?: return
        sessionId = ++lastSessionId
        sessionActive = true
        target = GlobalVoiceTarget(node, node.text?.toString() ?: "", node.packageName?.toString())
        outputMode = AppPreferences.getOutputMode(this)
        pendingResult = null
        pendingQuery = null
        translationText = null
        currentTaskId = null
        launchingActivity = false
        setState(State.STARTING, "bubble_tap")
        mainHandler.postDelayed(sessionTimeoutTask, START_TIMEOUT_MS)
        // Recording runs in a foreground service of the microphone type; without the microphone
        // permission (or when the start is refused) an activity of the app asks the user first.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED ||
            !RecordingServiceStarter.start(this, sessionId)
        ) {
            launchRecordingActivity()
        }
    }

    fun isCurrentSession(id: Long): Boolean = sessionActive && id != 0L && id == sessionId

    /** The recording service holds the foreground for this session: the voice engine starts. */
    fun onSessionReleased(id: Long) {
        if (!isCurrentSession(id) || state != State.STARTING) return
        mainHandler.removeCallbacks(sessionTimeoutTask)
        val translate = outputMode == AppPreferences.OutputMode.TRANSLATE
        val started = coordinator?.startVoiceInput(
            "dictation", false, null, target?.packageName, "singleLineText",
            if (translate) 1 else 0,
            if (translate) AppPreferences.getTranslationLanguageCode(this) else null
        ) == true
        if (!started) failSession("engine_rejected")
    }

    fun launchRecordingActivity() {
        launchingActivity = true
        startActivity(
            Intent(this, GlobalVoiceRecordingStartActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("global_voice_session_id", sessionId)
        )
    }

    /** Writes the result into the session's field, then checks that the field holds it. */
    fun commitText(text: String) {
        if (!sessionActive) return
        val session = target ?: return failSession("no_target")
        val ime = GlobalVoiceImeTarget.of(this, session)
        if (ime != null && ime.commit(text)) {
            imeTarget = ime
            verifyImeCommit(this, SystemClock.uptimeMillis(), ime, currentTaskId, this, VERIFY_TIMEOUT_MS)
            return
        }
        val expected = session.originalText + text
        val args = Bundle()
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, expected)
        session.transaction.state = GlobalVoiceWriteTransaction.State.SENT
        if (!session.node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)) {
            session.transaction.state = GlobalVoiceWriteTransaction.State.FAILED
            return failSession("set_text_refused")
        }
        verifyEditorCommit(this, SystemClock.uptimeMillis(), session, currentTaskId, 0, this, VERIFY_TIMEOUT_MS, expected)
    }

    /** The write was read back as written: the session ends; else the field gets its text back and it fails. */
    override fun onCommitResult(verified: Boolean) {
        if (verified) {
            // The round is over: the voice engine is free for the next one.
            coordinator?.resetSession()
            endSession("committed")
        } else {
            restoreOriginalEditor()
            failSession("commit_unverified")
        }
    }

    /** Puts the field's text back as it was when the session started. */
    fun restoreOriginalEditor() {
        imeTarget?.let { return it.restore() }
        val session = target ?: return
        val args = Bundle()
        args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, session.originalText)
        session.node.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args)
    }

    fun showToast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show()
    }

    fun failSession(reason: String) {
        if (!sessionActive) return
        showToast(com.velriria.funaudio.cosyvoice.R.string.global_voice_failed)
        cancelSession(reason)
    }

    fun cancelSession(reason: String) {
        if (!sessionActive) return
        coordinator?.cancelSession()
        endSession(reason)
    }

    /** The session is over: its timeouts, foreground service and target go, the bubble rests. */
    fun endSession(reason: String) {
        sessionActive = false
        mainHandler.removeCallbacks(sessionTimeoutTask)
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        target = null
        imeTarget = null
        stopService(Intent(this, GlobalVoiceRecordingService::class.java))
        setState(State.HIDDEN, reason)
        refreshBubble()
    }

    companion object {
        const val ACTION_CONNECTION_CHANGED = "com.velriria.funaudio.cosyvoice.GLOBAL_VOICE_CONNECTION_CHANGED"
        private const val TAG = "GlobalVoice"
        const val START_TIMEOUT_MS = 10_000L
        const val PROCESSING_TIMEOUT_MS = 60_000L
        const val VERIFY_TIMEOUT_MS = 1_000L
        private const val VERIFY_INTERVAL_MS = 100L
        private var lastSessionId = 0L

        /** The connected service, or null while the user has not enabled it. */
        @JvmField
        var instance: GlobalVoiceAccessibilityService? = null

        /** A translation held back while the words were pending: commit it now. */
        @JvmStatic
        fun resumeTranslation(service: GlobalVoiceAccessibilityService) {
            service.timeoutTask?.let { service.mainHandler.removeCallbacks(it) }
            val text = service.translationText ?: service.pendingResult
            service.pendingResult = null
            if (text != null) service.commitText(text) else service.failSession("translation_missing")
        }

        /**
         * Reads the field back through the keyboard's connection until it holds the words: the
         * [callback] is told so; past [timeoutMillis] it is told the write did not take.
         */
        @JvmStatic
        fun verifyImeCommit(
            service: GlobalVoiceAccessibilityService,
            startMillis: Long,
            session: GlobalVoiceImeTarget,
            taskId: String?,
            callback: ChipDelegateHost,
            timeoutMillis: Long
        ) {
            if (service.imeTarget !== session) return
            if (session.fieldText() == session.expectedText) {
                session.transaction.state = GlobalVoiceWriteTransaction.State.VERIFIED
                Logger.i(TAG, "ime commit verified taskId=$taskId")
                callback.onCommitResult(true)
            } else if (SystemClock.uptimeMillis() - startMillis < timeoutMillis) {
                service.mainHandler.postDelayed(
                    ServiceDeferredRunnable(service, startMillis, session, taskId, callback, timeoutMillis, 0),
                    VERIFY_INTERVAL_MS
                )
            } else {
                session.transaction.state = GlobalVoiceWriteTransaction.State.UNKNOWN
                callback.onCommitResult(false)
            }
        }

        /**
         * Reads the node back until it holds [expected] ([reads] times so far): the [callback] is
         * told so; past [timeoutMillis] it is told the write did not take.
         */
        @JvmStatic
        fun verifyEditorCommit(
            service: GlobalVoiceAccessibilityService,
            startMillis: Long,
            session: GlobalVoiceTarget,
            taskId: String?,
            reads: Int,
            callback: ChipDelegateHost,
            timeoutMillis: Long,
            expected: String
        ) {
            if (service.target !== session) return
            session.node.refresh()
            if (session.node.text?.toString() == expected) {
                session.transaction.state = GlobalVoiceWriteTransaction.State.VERIFIED
                Logger.i(TAG, "commit verified taskId=$taskId reads=${reads + 1}")
                callback.onCommitResult(true)
            } else if (SystemClock.uptimeMillis() - startMillis < timeoutMillis) {
                service.mainHandler.postDelayed(
                    ServiceCallbackRunnable(service, startMillis, session, taskId, reads + 1, callback, timeoutMillis, expected, 0),
                    VERIFY_INTERVAL_MS
                )
            } else {
                session.transaction.state = GlobalVoiceWriteTransaction.State.UNKNOWN
                callback.onCommitResult(false)
            }
        }
    }
}
