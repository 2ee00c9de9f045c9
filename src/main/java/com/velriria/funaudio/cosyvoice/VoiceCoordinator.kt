/*
 * Drives one voice-input session for a keyboard panel. It acquires the session from
 * VoiceInputManager, pauses an active memo recording on the main thread, starts listening, and
 * then moves the panel through recording, processing and idle states as the manager's callbacks
 * arrive. Results are accepted only while the coordinator is not destroyed, still owns the
 * session, and the task id matches both activeTaskId and the manager's current task. When the
 * keyboard hides during a recording, VoiceHideRecoveryState grants a grace period; once it runs
 * out, onKeyboardHideTimeout cancels for recovery. Ending paths release the session and call
 * scheduleStaleCheck, which posts a follow-up for a memo paused by this manager.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.Looper
import android.os.SystemClock
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.tools.Logger

class VoiceCoordinator(context: Context, panel: VoiceInputView) : VoiceCallback {

    companion object {
        /**
         * The memo paused by startVoiceInput and the listener added to it; both are shared by all
         * instances and are cleared together by releasePausedMemo.
         */
        private var pausedMemoSession: SelreTraService? = null
        private var memoResumeToken: RecordingStateListener? = null

        @JvmStatic
        fun releasePausedMemo() {
            // The listener is removed from the paused memo before both references are dropped, so
            // a new pause never leaves an earlier listener attached.
            pausedMemoSession?.let { s ->
                memoResumeToken?.let { s.removeListener(it) }
            }
            pausedMemoSession = null
            memoResumeToken = null
        }
    }

    @JvmField
    val sessionState = VoiceHideRecoveryState()

    @JvmField
    val panel: VoiceInputView = panel
    @JvmField
    var uiCallbacks: VoiceSessionListener? = null
    @JvmField
    var qaPanel: com.velriria.funaudio.cosyvoice.ui.widgets.QaSearchPanelView? = null
    @JvmField
    val inputManager: VoiceInputManager

    @Volatile
    @JvmField
    var sessionActive = false
    @Volatile
    @JvmField
    var sessionAccepted = false
    @Volatile
    @JvmField
    var recording = false
    @Volatile
    private var processing = false
    /**
     * destroying blocks new starts and turns an error callback into a cancel; destroyed makes
     * every ownership and task check fail.
     */
    private var destroying = false
    private var destroyed = false

    @Volatile
    @JvmField
    var activeTaskId: String? = null

    private val listener: DispatchingCallback

    @JvmField
    var lastRejectMessage: String? = null

    /**
     * The posted hide-deadline runnable; cancelDeadline removes it from the main handler before a
     * new one is posted or the session ends.
     */
    @JvmField
    var pendingDeadline: DeferredActionRunnable? = null

    @Volatile
    @JvmField
    var qaMode = false

    /**
     * Cleared at each QA start and on every cancel.
     */
    @JvmField
    val qaAnswer = StringBuilder()

    @JvmField
    var intermediateText = ""
    /**
     * -1 means no intermediate segment yet.
     */
    @JvmField
    var intermediateSegment = -1
    @JvmField
    var committedText = ""

    /** Set when the task's first final result arrived; it is still to be handed on while pending. */
    @JvmField
    var finalReceived = false
    @JvmField
    var finalPending = false

    /** Takes the final results and commits them into the editor. */
    @JvmField
    var resultPipeline: ResultPipeline? = null

    /**
     * The listener registered with SessionTracker here is removed only in destroy.
     */
    init {
        sessionState.phase = VoiceHideRecovery.Phase.IDLE
        sessionState.lastText = ""
        sessionState.lastHint = ""
        sessionState.lastDetail = ""
        inputManager = VoiceInputManager.createOwner(context)
        inputManager.setCallback(this)
        listener = DispatchingCallback(2, this)
        SessionTracker.addListener(listener)
    }

    fun isOwnedAndAlive(): Boolean = !destroyed && inputManager.isSessionOwner()

    fun isCurrentTask(taskId: String?): Boolean {
        return isOwnedAndAlive() && acceptsTask(taskId)
    }

    fun acceptsTask(taskId: String?): Boolean {
        // A null, empty or different id is rejected, and the id must still be the manager's
        // current task, so a task the manager has replaced is dropped.
        if (destroyed || taskId.isNullOrEmpty() || taskId != activeTaskId) return false
        return taskId == inputManager.getCurrentTaskId()
    }

    fun canStartVoice(): Boolean = !destroying && panel.isEnabled()

    private fun cancelDeadline() {
        pendingDeadline?.let { MainThread.mainHandler.removeCallbacks(it) }
        pendingDeadline = null
    }

    /**
     * The keyboard hid while a recording runs for its host: the recording goes on for a grace of
     * 3 s (VoiceHideRecoveryState.tick), after which DeferredActionRunnable kind 0 ends it.
     */
    fun onKeyboardHidden() {
        val now = SystemClock.elapsedRealtime()
        // A grace starts only when a recording is running and tick accepts this moment; the
        // runnable carries the current generation and waits for the time left until
        // sessionState.deadline.
        if (!recording || !sessionState.tick(now)) return
        sessionState.hiddenAtElapsed = now
        cancelDeadline()
        val deadline = DeferredActionRunnable(this, sessionState.generation, 0)
        pendingDeadline = deadline
        MainThread.mainHandler.postDelayed(deadline, sessionState.deadline - now)
    }

    /** Shown again within the grace, the recording resumes its round (ShowAction RESUME). */
    fun onKeyboardShown() {
        // Outside GRACE, showing the keyboard changes nothing, so a show after the deadline has
        // fired does not resume.
        if (sessionState.phase != VoiceHideRecovery.Phase.GRACE) return
        cancelDeadline()
        sessionState.phase = VoiceHideRecovery.Phase.RECORDING
    }

    /** Results are shown only while the panel is on screen, or the keyboard floats as its bubble. */
    fun isPanelVisible(): Boolean = ((panel as? android.view.View)?.isShown ?: true) ||
        ((panel as? android.view.View)?.context as? FunAudioInputMethodService)?.bubbleView?.isShowing == true

    fun startVoiceInput(
        task: String,
        isQaSearch: Boolean,
        context: String?,
        knowledge: String?,
        state: String?,
        asrHotwordWeight: Int,
        hotword: String?
    ): Boolean {
        Logger.i("VoiceCoordinator", "startVoiceInput: task=$task asrTranslation=$asrHotwordWeight context=new selectedTextLen=${context?.length ?: 0}")
        // Code -2001 means nothing was acquired; every later rejection uses -2002 and cancels the
        // acquired session first.
        if (destroyed || !inputManager.tryAcquireSession()) {
            onStartRejected(-2001, "Voice input is busy or unavailable")
            return false
        }
        // Memo handling runs only on the main thread; on any other thread the start is rejected
        // even when no memo exists.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            SelreTraHolder.currentService?.let { memo ->
                val ms = SelreTraEngine.getState()
                // Memo states 1 and 2 reject the start, and only state 3 leads to a pause; state 4
                // afterwards confirms that pause.
                if (ms == 1 || ms == 2) {
                    Logger.e("VoiceCoordinator", "memo pause rejected: reason=memo_connecting")
                    inputManager.cancel()
                    onStartRejected(-2002, "Could not pause memo recording")
                    return false
                }
                if (ms != 4 && ms == 3) {
                    val rec = memo.recordId
                    if (rec.isNullOrEmpty()) {
                        Logger.e("VoiceCoordinator", "memo pause rejected: reason=missing_record_id")
                        inputManager.cancel()
                        onStartRejected(-2002, "Could not pause memo recording")
                        return false
                    }
                    memo.pauseRecording()
                    val serviceMatch = SelreTraHolder.currentService === memo
                    val recordMatch = rec == memo.recordId
                    val pauseConfirmed = SelreTraEngine.getState() == 4
                    // After pauseRecording, the same service, the same record id and engine state
                    // 4 must all hold, or the start is rejected.
                    if (!(serviceMatch && recordMatch && pauseConfirmed)) {
                        Logger.e("VoiceCoordinator", "memo pause rejected: reason=pause_failed_or_throttled")
                        inputManager.cancel()
                        onStartRejected(-2002, "Could not pause memo recording")
                        return false
                    }
                    val rules = VoiceInputManager.ownerRules()
                    val snapshot = rules.getSessionFor(inputManager)
                    val pausedAt = SystemClock.elapsedRealtime()
                    // The snapshot is written only if this manager's session is still current,
                    // under the rules lock that scheduleStaleCheck also takes to read it.
                    synchronized(rules) {
                        if (rules.isCurrent(snapshot) && rec.isNotEmpty()) {
                            rules.snapshot = MemoSession(snapshot, memo, rec, pausedAt)
                        }
                    }
                    // Any earlier paused memo and its listener are released before this one is
                    // tracked.
                    releasePausedMemo()
                    pausedMemoSession = memo
                    memoResumeToken = RecordingStateListener(memo, rec)
                    memo.addListener(memoResumeToken!!)
                    Logger.i("VoiceCoordinator", "memo state: from=recording to=paused reason=voice_owner sessionId=${rules.getSessionFor(inputManager).sequence}")
                }
            }
        } else {
            Logger.e("VoiceCoordinator", "memo pause rejected: reason=not_main_thread")
            inputManager.cancel()
            onStartRejected(-2002, "Could not pause memo recording")
            return false
        }
        panel.hideAll()
        cancelDeadline()
        // A QA start only clears the hide state; dictation also stores the knowledge text and
        // current uid and enters RECORDING, which the hide grace builds on.
        if (isQaSearch) {
            sessionState.reset()
        } else {
            val uid = SessionTracker.currentUid()
            sessionState.reset()
            sessionState.lastText = knowledge ?: ""
            sessionState.lastHint = uid ?: ""
            sessionState.expired = true
            sessionState.phase = VoiceHideRecovery.Phase.RECORDING
        }
        destroying = false
        SystemClock.elapsedRealtime()
        activeTaskId = null
        finalReceived = false
        finalPending = false
        qaMode = isQaSearch
        // Intermediate ASR results are enabled only for QA rounds.
        inputManager.setAsrIntermediateEnabled(isQaSearch)
        if (isQaSearch) {
            qaAnswer.setLength(0)
            intermediateText = ""
            intermediateSegment = -1
            committedText = ""
        }
        sessionActive = true
        sessionAccepted = false
        if (isQaSearch) {
            recording = true
            panel.setCancelable(true)
            panel.setQaActive(true)
            inputManager.startListening(task, context, null, null, state, knowledge, null, "new", asrHotwordWeight, hotword)
        } else {
            recording = true
            panel.applyPanelState(VoiceSessionCoordinator.PanelStateUpdate.RECORDING)
            panel.setCancelable(true)
            val ctx = panel.context
            panel.showStatus(ctx.getString(R.string.aicvc_voice_recording_status))
            inputManager.startListening(task, context, null, null, state, knowledge, null, "new", asrHotwordWeight, hotword)
        }
        // startListening reports failure through getLastStartFailure rather than a return value,
        // so a non-null failure cancels and rejects with -2002.
        val startFailure = inputManager.getLastStartFailure()
        if (startFailure != null) {
            inputManager.cancel()
            onStartRejected(-2002, startFailure)
            return false
        }
        // activeTaskId is taken from the manager only after a successful start; until then
        // acceptsTask rejects every id.
        activeTaskId = inputManager.getCurrentTaskId()
        lastRejectMessage = null
        return true
    }

    fun stopVoiceInput() {
        cancelDeadline()
        sessionState.reset()
        // The hide state is cleared even when nothing is recording or the session is not owned.
        if (!isOwnedAndAlive() || !recording) return
        inputManager.stopListening()
        enterProcessing()
    }

    /** An offline stop: the recording ends without a result and the session is released; its task is transcribed later. */
    fun finishOffline() {
        // processing is cleared right after enterProcessing, so the panel shows processing while
        // the session is already released.
        enterProcessing()
        processing = false
        sessionActive = false
        inputManager.releaseSession()
    }

    fun cancelSession() {
        cancelDeadline()
        sessionState.reset()
        // With no flag showing a session, there is nothing to cancel, so a repeated cancel is a
        // no-op.
        if (!sessionActive && !recording && !processing && !qaMode) return
        activeTaskId = null
        inputManager.cancel()
        inputManager.setAsrIntermediateEnabled(false)
        qaMode = false
        qaAnswer.setLength(0)
        intermediateText = ""
        intermediateSegment = -1
        committedText = ""
        uiCallbacks?.onSessionEnded("cancel_all")
        resetSession()
    }

    fun cancelQaSession() {
        // Unlike cancelSession, this leaves the hide deadline alone and sends no onSessionEnded.
        if (!qaMode) return
        Logger.i("VoiceCoordinator", "cancelQaSession: cancel QA link")
        activeTaskId = null
        inputManager.cancel()
        inputManager.setAsrIntermediateEnabled(false)
        qaMode = false
        qaAnswer.setLength(0)
        intermediateText = ""
        intermediateSegment = -1
        committedText = ""
        resetSession()
    }

    /** The QA round has its answer: the session is over and the next round dictates again. */
    fun onQaFinished() {
        // Neither releases the session nor changes the panel state; it only clears QA mode and
        // disables cancelling.
        activeTaskId = null
        qaMode = false
        inputManager.setAsrIntermediateEnabled(false)
        panel.setCancelable(false)
    }

    fun destroy() {
        // destroying is set first, so an error arriving during teardown takes the cancel path;
        // listeners may get cancel_all from cancelSession and then destroy.
        if (destroyed) return
        destroying = true
        SessionTracker.removeListener(listener)
        cancelSession()
        uiCallbacks?.onSessionEnded("destroy")
        inputManager.cancel()
        scheduleStaleCheck()
        activeTaskId = null
        inputManager.destroy()
        destroyed = true
        uiCallbacks = null
        qaPanel = null
        sessionActive = false
        recording = false
        processing = false
        panel.setCancelable(false)
    }

    fun resetSession() {
        inputManager.releaseSession()
        sessionActive = false
        recording = false
        processing = false
        sessionAccepted = false
        panel.applyPanelState(VoiceSessionCoordinator.PanelStateUpdate.IDLE)
        panel.setCancelable(false)
        panel.setQaActive(false)
        scheduleStaleCheck()
    }

    private fun scheduleStaleCheck() {
        val rules = VoiceInputManager.ownerRules()
        // The snapshot is read under the rules lock, matching the write in startVoiceInput, and is
        // used only when it belongs to this manager.
        val pending = synchronized(rules) { rules.snapshot }
        // Post the paused-memo follow-up no sooner than 650 ms after the pause
        if (pending != null && pending.session.manager === inputManager) {
            // Example: a pause 200 ms ago gives a 450 ms delay; a pause 900 ms ago gives 0.
            val delay = maxOf(0L, 650L - (SystemClock.elapsedRealtime() - pending.pausedAtElapsed))
            MainThread.mainHandler.postDelayed(DeferredAction2(9, pending), delay)
        }
    }

    private fun enterProcessing() {
        recording = false
        // In QA the panel keeps its QA view and processing stays false; only dictation switches
        // the panel to processing.
        if (!qaMode) {
            processing = true
            panel.applyPanelState(VoiceSessionCoordinator.PanelStateUpdate.PROCESSING)
            panel.showStatus(panel.context.getString(R.string.voice_processing_status))
        }
        uiCallbacks?.onProcessing()
    }

    fun finishTask(taskId: String?) {
        // Only an owned, accepted and matching task is finished; activeTaskId is kept, so later
        // callbacks for this task still pass acceptsTask.
        if (!isOwnedAndAlive() || !acceptsTask(taskId)) return
        if (!sessionAccepted) return
        processing = false
        sessionActive = false
        inputManager.releaseSession()
        scheduleStaleCheck()
        panel.setCancelable(false)
    }

    // --- VoiceCallback overrides ---

    override fun onTaskIdAvailable(taskId: String?) {
        if (!isOwnedAndAlive()) return
        // Only the manager's current task is taken, and a repeat of the already active id is
        // ignored.
        if (taskId == null || taskId != inputManager.getCurrentTaskId()) return
        if (taskId == activeTaskId) return
        activeTaskId = null
        activeTaskId = taskId
        val current = VoiceInputManager.ownerRules().getSessionFor(inputManager)
        // The flags switch to processing only while the manager still has a listen in progress and
        // no session is marked active.
        if (!current.isListenInProgress) return
        if (sessionActive) return
        sessionActive = true
        sessionAccepted = false
        recording = false
        processing = true
        panel.setCancelable(true)
        if (!qaMode) {
            panel.applyPanelState(VoiceSessionCoordinator.PanelStateUpdate.PROCESSING)
        }
    }

    override fun onErrorWithTaskId(errorCode: Int, sessionId: String?, message: String?) {
        if (!isOwnedAndAlive()) return
        if (!inputManager.acceptsErrorTask(sessionId)) return
        // Errors arriving when no session is active are logged and dropped.
        if (!sessionActive) {
            Logger.w("VoiceCoordinator", "onVoiceError ignored: no active voice session (taskId=$sessionId, errorCode=$errorCode)")
            return
        }
        if (destroying) {
            cancelSession()
            return
        }
        val isQa = qaMode
        // A QA error goes to qaPanel when one is set; a dictation error is shown on the panel and
        // forwarded to uiCallbacks.
        if (isQa) {
            Logger.e("VoiceCoordinator", "onVoiceError in QA session: taskId=$sessionId, errorCode=$errorCode, message=$message")
            activeTaskId = null
            resetSession()
            val errorView = qaPanel
            if (errorView != null) {
                errorView.showError(errorCode)
                return
            }
        } else {
            activeTaskId = null
            resetSession()
            panel.showStatus(message)
            uiCallbacks?.onError(errorCode, sessionId, message)
        }
    }

    override fun onStartRejected(errorCode: Int, message: String?) {
        lastRejectMessage = message
        Logger.e("VoiceCoordinator", "start rejected: errorCode=$errorCode")
        // While still the owner, a rejection only updates the status and keeps processing visible;
        // otherwise the session is torn down, and both uiCallbacks and qaPanel report it.
        if (isOwnedAndAlive()) {
            if (processing) {
                panel.applyPanelState(VoiceSessionCoordinator.PanelStateUpdate.PROCESSING)
            }
            panel.showStatus(message)
            return
        }
        activeTaskId = null
        resetSession()
        qaMode = false
        panel.reset()
        panel.showStatus(message)
        uiCallbacks?.let {
            it.onSessionEnded("start_failed")
            it.onError(errorCode, null, message)
        }
        qaPanel?.showError(errorCode)
    }

    override fun onKeyboardHideTimeout(uid: Long) {
        Logger.i("VoiceCoordinator",
            "voice hide: from=grace to=preparing reason=deadline generation=$uid hiddenAgeMs=${SystemClock.elapsedRealtime() - sessionState.hiddenAtElapsed}")
        activeTaskId = null
        sessionActive = false
        recording = false
        // cancelForRecovery receives a callback carrying the hide generation; the session is then
        // reset and the manager disconnected.
        inputManager.cancelForRecovery(ValueCallbackRecovery(this, uid))
        uiCallbacks?.onSessionEnded("keyboard_hide_timeout")
        resetSession()
        inputManager.disconnect()
    }
}
