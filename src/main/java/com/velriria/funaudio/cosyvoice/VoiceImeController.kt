/*
 * Receives speech-session callbacks and caches each ASR, translation, polish and rewrite result in
 * one shared TranslateSourceState keyed by task id, then decides when and how that text reaches
 * the editor. onStatus commits only on the first LLM result of a task. In translate mode it may
 * instead buffer that result in pendingText with a 3000 ms fallback, and onFinal cancels the
 * fallback when a translation arrives. A separate one-shot path is tracked by oneShot, with -1 as
 * its idle request id; it is delivered by deliverTranslation, which fallbackToOneShotTranslation
 * also feeds, and it is torn down by terminateOneShot on partial text, errors or editor actions.
 * Editor and panel work is posted to a main-looper handler, and many endings ask the coordinator
 * behind pendingCommit to finish its task when that task is still accepted and recording.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.velriria.funaudio.cosyvoice.AppPreferences.OutputMode
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset

/**
 * 语音 IME 控制器。
 *
 * 实现 [VoiceSessionListener] 接收 SDK 回调，把各类结果缓存到 [TranslateSourceState]，
 * 负责结果提交、一次性翻译的状态流转以及多结果切换。
 *
 * 核心状态：
 * - [oneShot] — 单次翻译任务状态（active/finished/sessionSeq/requestId）
 * - [session] — 当前语音会话数据（任务 ID、ASR 文本、LLM 结果、展示类型）
 * - [outputMode] / [requestedMode] — 输出模式和本次请求时的模式
 */
class VoiceImeController(
    @JvmField val serviceHolder: ServiceHolder,
    @JvmField val serviceRef: ServiceHolder,
    @JvmField val committedText: EditorFieldSnapshot,
    @JvmField val inputConnection: InputController
) : VoiceSessionListener {

    /**
     * Bound to the main looper, so every runnable this class posts runs on the UI thread in
     * posting order.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only onError reads this; when it is null the error is still logged and cleaned up, but
     * nothing is forwarded to the service.
     */
    @JvmField
    var inputService: ImeCallbackAdapter? = null

    // ======================== 状态字段 ========================

    /** 会话收尾时用于通知 coordinator 结束当前任务 */
    var pendingCommit: CallbackBridge? = null
    /** 当前语音会话数据（任务 ID、ASR 文本、LLM 结果、展示类型） */
    @JvmField
    val session = TranslateSourceState()
    /** 当前输出模式——决定优先使用哪个 LLM 结果 */
    @JvmField
    var outputMode: AppPreferences.OutputMode = AppPreferences.OutputMode.POLISH
    /** 本次会话请求时的模式——可能与 outputMode 不同 */
    @JvmField
    var requestedMode: AppPreferences.OutputMode = AppPreferences.OutputMode.POLISH
    /** per-result-switch 是否已写入展示类型 */
    @JvmField
    var resultDelivered: Boolean = false
    /** 当前展示的结果类型（asr/polish/translation/rewrite 等） */
    @JvmField
    var displayedType: String? = null
    /** 用户在多结果切换面板中选中的类型 */
    @JvmField
    var selectedType: String? = null

    // ---- 结果延迟等待 ----
    /** 翻译模式下等待译文期间暂存的 LLM 结果文本 */
    @JvmField
    var pendingText: String? = null
    /** 暂存结果对应的任务 ID */
    @JvmField
    var pendingTaskId: String? = null
    /** 等待译文的 3 秒超时 Runnable */
    var translationFallback: ControllerCommandRunnable? = null

    // ---- 语音会话状态 ----
    /** 单次翻译任务状态（active/finished/sessionSeq/requestId） */
    @JvmField
    val oneShot = TaskSession().apply { sessionId = -1L }
    /** 一次性翻译会话的暂存文本 */
    @JvmField
    var pendingSource: String? = null
    /** 一次性翻译的候选文本——回退提交时在其他结果为空时使用 */
    @JvmField
    var pendingTranslateSource: String? = null
    /** 一次性翻译已终止——之后到达的同任务 WS 译文被丢弃 */
    @JvmField
    var oneShotEnded: Boolean = false
    /** 一次性翻译超时 Runnable */
    @JvmField
    var translateTimeout: TranslateTimeoutRunnable? = null

    // ======================== VoiceSessionListener 实现 ========================

    override fun isActive(): Boolean = oneShot.isActive()

    override fun onPartial(text: String) {
        // Any partial ASR text ends a pending one-shot translation, and the partial text itself is
        // passed as the reason that terminateOneShot may log.
        terminateOneShot(text)
    }

    override fun onFinal(taskId: String?, text: String?) {
        // 一次性翻译已停止——丢弃 WS 重复结果
        if (oneShotEnded && taskId != null && taskId == session.note) {
            Logger.w("FunAudioIME", "drop stale one-shot WS translation sessionSeq=${oneShot.startTime} taskId=$taskId")
            return
        }
        // The translation and its task id are cached before any branching, so later
        // deliverLlmResult and selectDisplayedResultType calls see them even when the one-shot
        // path returns early.
        session.translationText = text
        session.note = taskId
        // This routes to the one-shot path only when a one-shot is active, TRANSLATE was the
        // requested mode and pendingTranslateSource is set; otherwise control falls through to the
        // buffered-result checks.
        if (oneShot.isActive() && requestedMode == OutputMode.TRANSLATE) {
            if (pendingTranslateSource != null) {
                // The one-shot sequence is captured at callback time and travels with the posted
                // runnable, rather than being read when the runnable runs.
                val callbackSeq = oneShot.startTime
                mainHandler.post(TranslateResultRunnable(this, callbackSeq, taskId, text, 1))
                return
            }
        }
        // A buffered LLM result means onStatus is waiting for this translation, so the 3000 ms
        // fallback is removed before the follow-up command is posted and the delayed fallback
        // cannot also fire.
        if (pendingText != null) {
            cancelPendingFallback()
            mainHandler.post(ControllerCommandRunnable(this, 1))
        } else if (resultDelivered) {
            val holder = serviceHolder
            mainHandler.post(ActionRunnable(holder, 0))
        }
    }

    override fun onError(errorCode: Int, taskId: String?, message: String?) {
        Logger.e("FunAudioIME", "onVoiceError errorCode=$errorCode message=$message taskId=$taskId")
        // Cleanup runs in this order: cancel the translate-wait timer, tear down the one-shot,
        // then clear the buffer, so a later flushPendingLlmResult returns at its null check.
        cancelPendingFallback()
        terminateOneShot("translation_state_cleared")

        // 清除暂存的 LLM 结果
        pendingText = null
        pendingTaskId = null

        // Forwarding needs inputService, and the error code and task id are posted on the IME's
        // own handler rather than this controller's.
        val service = inputService
        if (service != null) {
            service.ime.mainHandler.post(androidx.profileinstaller.a_2(service.ime, errorCode, taskId, 2))
        }
    }

    // serviceRef: 主服务引用，提供 keyboardVisible/inputStarted2 状态在空结果时判断路径
    override fun onStatus(resultType: Int, taskId: String?, text: String?) {
        // Once at least one LLM result has been counted, results carrying another task id are
        // dropped; with a zero count or no current id, the new task id is adopted. For example,
        // with note t1 and count 1, a result from t2 is dropped, but with note t1 and count 0, t2
        // replaces it.
        if (session.note != null && session.note != taskId && session.receivedCount > 0) {
            Logger.w("FunAudioIME", "onLLMResult dropped: task mismatch current=${session.note} actual=$taskId type=$resultType")
            return
        }
        session.note = taskId
        // Type 1 is stored as the rewrite text, and every other type value is stored as the polish
        // text.
        if (resultType == 1) {
            session.rewriteText = text
        } else {
            session.polishText = text
        }
        // The pre-increment makes only the 0 to 1 transition count as the first result, so
        // completedResultType is set once and later results (count 2, 3 ...) only refresh the
        // switch panel.
        val firstResult = ++session.receivedCount == 1
        if (firstResult) {
            session.completedResultType = if (resultType == 1) "rewrite" else "polish"
        }
        Logger.i("FunAudioIME", "onLLMResult cached taskId=$taskId type=$resultType count=${session.receivedCount} expected=${session.expectedTypes?.size ?: 0}")

        if (!firstResult) {
            // 后续结果：仅刷新结果切换面板，不重复提交
            if (resultDelivered) {
                val holder = serviceHolder
                mainHandler.post(ActionRunnable(holder, 0))
            }
        } else {
            // 首次结果：切换 UI 到完成状态并提交文本
            if (oneShot.isActive()) {
                // An active one-shot takes precedence over the normal commit for any text,
                // including empty text.
                val callbackSeq = oneShot.startTime
                mainHandler.post(TranslateResultRunnable(this, callbackSeq, taskId, text, 0))
            } else if (!text.isNullOrEmpty()) {
                // 翻译模式且译文未到：暂存结果，最多等待 3 秒
                if (outputMode != OutputMode.TRANSLATE || session.translationText != null) {
                    // This commits directly when not in translate mode or when the translation has
                    // already arrived, using the failed=true delivery path.
                    mainHandler.post { deliverLlmResult(taskId, text, true) }
                } else {
                    Logger.d("FunAudioIME", "onLLMResult: translate mode, buffering for translation (3s timeout)")
                    // The text and task id are buffered together; flushPendingLlmResult and
                    // onError are where this class clears them.
                    pendingText = text
                    pendingTaskId = taskId
                    // 更新 UI 为完成状态
                    val service = serviceHolder.service
                    service.mainHandler.post(CompletedStateRunnable(service, text))
                    // 3 秒后无翻译则回退
                    val fallback = ControllerCommandRunnable(this, 0)
                    translationFallback = fallback
                    // The Runnable is kept in translationFallback so cancelPendingFallback can
                    // remove this exact instance from the handler.
                    mainHandler.postDelayed(fallback, 3000)
                }
            } else if (serviceRef.service.offlineStopped) {
                // 离线停止导致的空结果：不弹提示
                serviceRef.service.offlineStopped = false
                Logger.i("FunAudioIME", "onLLMResult: empty result from offline stop, suppress hint toast")
                // The offline-stop flag was reset just above, so only this one empty result skips
                // the hint. In both empty-result branches, the coordinator task ends only if its
                // session is still accepted and recording, and the cast of bridge.target throws
                // ClassCastException for any other type.
                val bridge = pendingCommit
                if (bridge != null) {
                    val coordinator = bridge.target as VoiceCoordinator
                    if (coordinator.sessionAccepted && coordinator.recording) {
                        coordinator.finishTask(coordinator.activeTaskId)
                    }
                }
            } else {
                // 空结果：提示用户
                val micSilenced = if (serviceRef.service.inputStarted2) {
                    // inputStarted2 is consumed the same way: when set, it is cleared and the hint
                    // is posted with micSilenced true; otherwise the hint is posted with false.
                    serviceRef.service.inputStarted2 = false
                    true
                } else {
                    false
                }
                Logger.w("FunAudioIME", "onLLMResult: empty result, sessionAsrText=${session.asrText?.length ?: "null"} micSilenced=$micSilenced")
                // The hint is posted with command code 3 and the micSilenced flag, and the
                // coordinator is then finished on the same conditions as the offline-stop branch.
                mainHandler.post(UiActionTask(this, micSilenced, 3))
                val bridge = pendingCommit
                if (bridge != null) {
                    val coordinator = bridge.target as VoiceCoordinator
                    if (coordinator.sessionAccepted && coordinator.recording) {
                        coordinator.finishTask(coordinator.activeTaskId)
                    }
                }
            }
        }
    }

    override fun onBatch(taskId: String?, types: Array<String>?) {
        // This uses the same task guard as onStatus, so a type list from another task is dropped
        // once a result has been counted.
        if (session.note != null && session.note != taskId && session.receivedCount > 0) {
            Logger.w("FunAudioIME", "onIntentResultForwarded dropped: task mismatch current=${session.note} actual=$taskId")
            return
        }
        session.note = taskId
        // The array is cloned so later changes to the caller's array do not alter expectedTypes,
        // and a null list becomes an empty array, making the logged expected count 0.
        session.expectedTypes = types?.clone() ?: emptyArray()
    }

    override fun onSegment(taskId: String?, text: String?) {
        // ASR text and its task id are overwritten without any task check, unlike in onStatus and
        // onBatch.
        session.asrText = text
        session.note = taskId
    }

    override fun onCancel() {
        Logger.d("FunAudioIME", "onEndOfSpeech: speech stream ended, waiting for result")
    }

    // ======================== 方法 ========================

    /**
     * 终止一次性翻译会话。
     * 取消 SDK 翻译回调和翻译超时计时器，并重置一次性翻译的全部状态。
     */
    fun terminateOneShot(reason: String?) {
        // -1 is the idle value set here and in deliverTranslation, and only ids of 0 or more are
        // passed to cancelTranslateCallback.
        val requestId = oneShot.sessionId
        if (requestId >= 0) {
            VoiceInputManager.cancelTranslateCallback(requestId)
        }
        val timeout = translateTimeout
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout)
            translateTimeout = null
        }
        // Both checks read oneShot.isActive() before the fields below are reset; moving the reset
        // above them would skip setting oneShotEnded and the log. oneShotEnded is set only for a
        // requested TRANSLATE one-shot, and onFinal then drops translations for the current task.
        if (oneShot.isActive() && requestedMode == AppPreferences.OutputMode.TRANSLATE) {
            oneShotEnded = true
        }
        if (oneShot.isActive()) {
            Logger.i("FunAudioIME", "one-shot translation state: from=active to=terminal reason=$reason sessionSeq=${oneShot.startTime} requestId=$requestId")
        }
        // The reset runs even when no one-shot was active, so repeated calls leave the same idle
        // state, and both pending sources are always cleared.
        oneShot.active = false
        oneShot.finished = true
        oneShot.sessionId = -1
        oneShot.text = null
        oneShot.updateTime = 0
        pendingSource = null
        pendingTranslateSource = null
    }

    /** 取消等待译文的 3 秒超时。 */
    fun cancelPendingFallback() {
        // This removes and forgets the pending 3000 ms fallback; with none pending it does
        // nothing, so callers need not check first.
        val fallback = translationFallback
        if (fallback != null) {
            mainHandler.removeCallbacks(fallback)
            translationFallback = null
        }
    }

    /**
     * 提交 LLM 结果——按输出模式选出要提交的文本，必要时替换已提交的文本，
     * 并记录结果切换面板的展示类型。翻译模式下译文为空时不提交任何内容。
     *
     * @param taskId    本次 LLM 结果的任务 ID
     * @param text      LLM 结果文本，选中的结果为空时作为回退
     * @param failed    为 true 时刷新面板结果卡片；为 false 时同步 SDK 展示类型
     */
    fun deliverLlmResult(taskId: String?, text: String, failed: Boolean) {
        // Only a translation that has arrived and is empty stops delivery here; a null translation
        // falls through, and the LLM text is committed.
        if (outputMode == OutputMode.TRANSLATE && session.translationText != null) {
            val t = session.translationText
            if (t != null && t.isEmpty()) {
                Logger.w("FunAudioIME", "deliverLlmResult: translate mode but WS translation empty, commit nothing, cause=empty_translation")
                // The generic error status is shown only on the failed=true path, but the
                // coordinator is finished either way.
                if (failed) serviceRef.service.voicePanel?.showStatus(serviceRef.service.getString(R.string.status_error_generic))
                val bridge = pendingCommit
                if (bridge != null) {
                    val coordinator = bridge.target as VoiceCoordinator
                    if (coordinator.sessionAccepted && coordinator.recording) {
                        coordinator.finishTask(coordinator.activeTaskId)
                    }
                }
                return
            }
        }
        // ordinal 0 → asr，2 → translation，其余 → polish
        val candidate: String? = when (outputMode.ordinal) {
            // This mapping depends on the declaration order of OutputMode, so reordering its
            // constants changes which cached result is chosen.
            0 -> session.asrText
            2 -> session.translationText
            else -> session.polishText
        }
        // The incoming text is used when the cached result is null or empty. For example, for a
        // mode whose ordinal is neither 0 nor 2, polishText "Hello." with text "hello" gives
        // "Hello.", while an empty polishText gives "hello".
        val commitText: String = if (candidate.isNullOrEmpty()) text else candidate

        // The label follows the same choice: the mode's own type when its cached text is
        // non-empty, else the first result's type, else polish.
        val completed = session.completedResultType ?: "polish"
        val displayed = when (outputMode.ordinal) {
            0 -> if (session.asrText.isNullOrEmpty()) completed else "asr"
            2 -> if (session.translationText.isNullOrEmpty()) completed else "translation"
            else -> if (session.polishText.isNullOrEmpty()) completed else "polish"
        }
        this.displayedType = displayed
        this.selectedType = displayed
        // Setting resultDelivered lets later onFinal and onStatus calls post panel refreshes.
        this.resultDelivered = true
        Logger.i("FunAudioIME", "deliverLlmResult: result switch ready taskId=$taskId displayedType=$displayedType mode=${outputMode.value}")

        // 最终结果与已提交文本不同时替换
        if (commitText != text) {
            if (!commitText.isEmpty()) {
                Logger.i("FunAudioIME", "replaceCommittedText: oldLen=${committedText.text?.length ?: 0}, newLen=${commitText.length}")
                serviceRef.service.inputSession.commitComposition()
                val oldText = committedText.text
                if (oldText != null && oldText.isNotEmpty()) {
                    val oldLen = oldText.length
                    val cursorBefore = inputConnection.textBeforeCursor(oldLen)
                    // The old text is deleted only if the editor still ends with it right before
                    // the cursor. For example, with old text "hello", textBeforeCursor(5) returns
                    // "hello", so those 5 characters are replaced by "Hello."; if the cursor moved
                    // and the call returns "abc", the new text is inserted and the old text stays.
                    if (cursorBefore != null && cursorBefore.length >= oldLen && oldText.contentEquals(cursorBefore.subSequence(cursorBefore.length - oldLen, cursorBefore.length))) {
                        inputConnection.replaceBeforeCursor(oldLen, commitText)
                    } else {
                        Logger.w("FunAudioIME", "replaceCommittedText: cursor position mismatch, skip delete")
                        inputConnection.commitText(commitText)
                    }
                } else {
                    inputConnection.commitText(commitText)
                }
                // The snapshot is updated to the new text, so the next replacement compares
                // against what was just written.
                committedText.text = commitText
                committedText.captureEditorState()
            }
        } else if (outputMode == OutputMode.TRANSLATE) {
            serviceRef.service.inputSession.commitComposition()
            inputConnection.commitText(text)
            committedText.text = text
            committedText.captureEditorState()
        }

        // With failed=false, the SDK display type is synced for modes other than POLISH and STYLE
        // and the coordinator is finished. With failed=true, the panel's completed state gets
        // commitText, refresh commands are posted, and the same coordinator finish follows.
        if (!failed) {
            if (outputMode != OutputMode.POLISH && outputMode != OutputMode.STYLE) {
                selectDisplayedResultType()
            }
            val bridge = pendingCommit
            if (bridge != null) {
                val coordinator = bridge.target as VoiceCoordinator
                if (coordinator.sessionAccepted && coordinator.recording) {
                    coordinator.finishTask(coordinator.activeTaskId)
                }
            }
        } else {
            val holder = serviceHolder
            holder.service.mainHandler.post(CompletedStateRunnable(holder.service, commitText))
            // The command with code 2 is skipped for POLISH and STYLE, matching the mode check on
            // the failed=false branch.
            val polishOrStyle = outputMode == OutputMode.POLISH || outputMode == OutputMode.STYLE
            if (!polishOrStyle) {
                mainHandler.post(ControllerCommandRunnable(this, 2))
            }
            mainHandler.post(ActionRunnable(holder, 1))
            val bridge = pendingCommit
            if (bridge != null) {
                val coordinator = bridge.target as VoiceCoordinator
                if (coordinator.sessionAccepted && coordinator.recording) {
                    coordinator.finishTask(coordinator.activeTaskId)
                }
            }
        }
    }

    /**
     * 一次性翻译回退提交。
     *
     * 依次尝试按请求模式选出的结果、[pendingTranslateSource]、ASR 原文，
     * 交给 [deliverTranslation] 提交；有可用文本时提示用户已回退。
     */
    fun fallbackToOneShotTranslation(taskId: String?, reason: String?) {
        // oneShotEnded is set when a requested translation is missing or empty, so a translation
        // for the current task that arrives later is dropped by onFinal.
        if (requestedMode == OutputMode.TRANSLATE && isNullOrEmpty(session.translationText)) {
            oneShotEnded = true
        }
        var source: String?
        var type: String
        // Sources are tried in order: the requested mode's own result, then pendingTranslateSource
        // labelled with the first result's type, then the ASR text. For example, requested ordinal
        // 2 with no translation and no pending source but ASR "hi" yields source "hi" and type
        // "asr".
        when (requestedMode.ordinal) {
            0 -> {
                source = session.asrText
                type = "asr"
            }
            2 -> {
                source = session.translationText
                type = "translation"
            }
            else -> {
                source = session.polishText
                type = "polish"
            }
        }
        if (isNullOrEmpty(source)) {
            source = pendingTranslateSource
            type = session.completedResultType ?: "polish"
        }
        if (isNullOrEmpty(source)) {
            source = session.asrText
            type = "asr"
        }

        Logger.w("FunAudioIME", "one-shot translate fallback reason=$reason sessionSeq=${oneShot.startTime} taskId=$taskId requestId=${oneShot.sessionId}")

        // failed decides only whether the toast is shown, while deliverTranslation itself reports
        // the empty case on the panel.
        val failed = isNullOrEmpty(source)
        // waitedForTranslation is false here, so the display type is the label chosen above.
        deliverTranslation(taskId, source, type, false)
        if (!failed) {
            val sv = serviceRef.service
            Toast.makeText(sv.applicationContext, sv.getString(R.string.error_translation_fallback), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 一次性翻译最终提交。
     *
     * 仅在一次性翻译仍处于活动状态时生效：先重置一次性翻译状态，
     * 文本为空时显示失败状态；否则提交文本、记录展示类型、刷新面板并结束 coordinator 任务。
     *
     * [waitedForTranslation] 为 true 时展示类型固定为 translation，否则使用 [resultTypeLabel]。
     */
    fun deliverTranslation(taskId: String?, text: String?, resultTypeLabel: String?, waitedForTranslation: Boolean) {
        // The whole body is guarded, and the first call resets the one-shot, so at most one call
        // per active one-shot commits text and later calls return without effect.
        if (oneShot.isActive()) {
            val timeout = translateTimeout
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout)
                translateTimeout = null
            }
            // This is the same teardown as terminateOneShot, except that oneShotEnded is not set
            // and nothing is logged; it runs before the text is examined, so an empty result also
            // ends the one-shot.
            val requestId = oneShot.sessionId
            if (requestId >= 0) {
                VoiceInputManager.cancelTranslateCallback(requestId)
            }
            oneShot.active = false
            oneShot.finished = true
            oneShot.sessionId = -1
            oneShot.text = null
            oneShot.updateTime = 0
            pendingSource = null
            pendingTranslateSource = null

            if (text.isNullOrEmpty()) {
                Logger.e("FunAudioIME", "one-shot terminal has no fallback taskId=$taskId requestId=$requestId reason=$resultTypeLabel")
                serviceRef.service.voicePanel?.showStatus(serviceRef.service.getString(R.string.status_error_generic))
                val bridge = pendingCommit
                if (bridge != null) {
                    val coordinator = bridge.target as VoiceCoordinator
                    if (coordinator.sessionAccepted && coordinator.recording) {
                        coordinator.finishTask(coordinator.activeTaskId)
                    }
                }
            } else {
                val displayType = if (waitedForTranslation) "translation" else resultTypeLabel
                serviceRef.service.inputSession.commitComposition()
                // This path commits through inputSession rather than inputConnection, with no
                // replacement of earlier text, then updates the snapshot.
                serviceRef.service.inputSession?.commitText(text)
                committedText.text = text
                committedText.captureEditorState()
                // session.note is pointed at this task, so later task guards and
                // selectDisplayedResultType refer to it.
                session.note = taskId
                displayedType = displayType
                selectedType = displayType
                resultDelivered = true

                Logger.i("FunAudioIME", "one-shot translation state: from=waiting to=delivered reason=$resultTypeLabel taskId=$taskId requestId=$requestId")

                // The background action runs on ioExecutor only with a non-empty task id; the
                // commit above happens either way.
                if (!isNullOrEmpty(taskId)) {
                    val action = DeferredAction(waitedForTranslation, taskId, text, displayType, 2)
                    FunAudioInputMethodService.ioExecutor.execute(action)
                }

                val holder = serviceHolder
                holder.service.mainHandler.post(CompletedStateRunnable(holder.service, text))
                mainHandler.post(ActionRunnable(holder, 1))

                val bridge = pendingCommit
                if (bridge != null) {
                    val coordinator = bridge.target as VoiceCoordinator
                    if (coordinator.sessionAccepted && coordinator.recording) {
                        coordinator.finishTask(coordinator.activeTaskId)
                    }
                }
            }
        }
    }

    /**
     * 提交等待译文期间暂存的 LLM 结果——译文到达或 3 秒超时时调用。
     * 译文仍未到达时不带译文直接提交。
     */
    fun flushPendingLlmResult() {
        // Both buffer fields and the fallback reference are cleared before anything else, so a
        // second call returns at the null check.
        val text = pendingText
        val taskId = pendingTaskId
        pendingText = null
        pendingTaskId = null
        translationFallback = null
        if (text == null) return
        // A null translation here only adds a warning and the LLM text is committed, while an
        // empty translation makes deliverLlmResult commit nothing.
        if (session.translationText == null) {
            Logger.w("FunAudioIME", "flushPendingLlmResult: translation timeout, delivering without translation")
        }
        // This passes failed=true, so the panel's completed state and the refresh commands are
        // posted.
        deliverLlmResult(taskId, text, true)
    }

    /**
     * 应用自定义风格到面板。
     * 语音风格是会话级状态（下次录音生效），不中断当前录音会话。
     */
    fun applyPolishStyle(styleId: String?) {
        // The style is written to preferences and to the engine, then STYLE is set both in memory
        // and in preferences; oldMode is read first only for the log.
        val ctx = serviceRef.service.applicationContext
        val oldMode = AppPreferences.getOutputMode(ctx)
        AppPreferences.setPolishStyle(ctx, styleId)
        VoiceInputManager.setPolishStyle(styleId)
        outputMode = AppPreferences.OutputMode.STYLE
        AppPreferences.setOutputMode(ctx, AppPreferences.OutputMode.STYLE)
        Logger.i("FunAudioIME", "custom style applied via function panel: styleId=$styleId mode=${oldMode.value}->style (effective on next session)")
    }

    /**
     * 应用内置语音 Skill 预设到输入模式。
     * 风格/润色预设语音只做会话级参数切换，不主动中断当前录音。
     */
    fun applySkillStylePreset(preset: SkillStylePreset) {
        val ctx = serviceRef.service.applicationContext
        val oldMode = AppPreferences.getOutputMode(ctx)
        // Branch order matters: ORIGINAL and TRANSLATE are matched before the level check, and any
        // other preset without a polish level is treated as a style preset.
        val newMode = when {
            preset == SkillStylePreset.ORIGINAL -> OutputMode.ORIGINAL
            preset == SkillStylePreset.TRANSLATE -> OutputMode.TRANSLATE
            // A level preset stores the level in preferences and passes its engineLevel to the
            // engine, leaving the engine style alone in this branch.
            preset.polishLevel() != null -> {
                val level = preset.polishLevel()!!
                AppPreferences.setPolishLevel(ctx, level)
                VoiceInputManager.setPolishLevel(level.engineLevel)
                OutputMode.POLISH
            }
            else -> {
                val style = preset.polishStyle()
                AppPreferences.setPolishStyle(ctx, style)
                VoiceInputManager.setPolishStyle(style)
                OutputMode.STYLE
            }
        }
        outputMode = newMode
        AppPreferences.setOutputMode(ctx, newMode)
        // Leaving STYLE for any other mode passes an empty style to the engine, while entering or
        // staying in STYLE keeps the style set above.
        if (oldMode == OutputMode.STYLE && newMode != OutputMode.STYLE) {
            VoiceInputManager.setPolishStyle("")
        }
        Logger.i("FunAudioIME", "skill style preset applied via function panel: preset=${preset.id} mode=${oldMode.value}->${newMode.value} (effective on next session)")
    }

    /**
     * The editor's action has taken the round's text (sent, searched ...): a pending one-shot ends
     * and the result can no longer be switched, organized or undone.
     */
    fun restore() {
        // Clearing resultDelivered stops later onFinal and onStatus calls from refreshing the
        // switch panel, and the editor snapshot is reset.
        terminateOneShot("editor_action")
        resultDelivered = false
        committedText.reset()
    }

    fun switchDisplayedResult(resultType: String?) {
        // This only records the choice; nothing is sent to the engine or the editor here.
        Logger.i("FunAudioIME", "result switch selectedType: from=$selectedType to=$resultType taskId=${session.note}")
        selectedType = resultType
    }

    fun selectDisplayedResultType() {
        // A current task id is required, and with none the method does nothing. Mode ordinal 2
        // reports translation only after a translation has arrived, else the first result's type,
        // else polish.
        if (session.note != null) {
            val resultType: String = when (outputMode.ordinal) {
                0 -> "asr"
                2 -> if (session.translationText != null) "translation" else (session.completedResultType ?: "polish")
                else -> "polish"
            }
            val sdkResult = VoiceInputManager.selectDisplayedResult(session.note, resultType)
            // A non-zero return is only logged, and no state is changed.
            if (sdkResult != 0) {
                Logger.e("FunAudioIME", "selectDisplayedResult failed taskId=${session.note} type=$resultType rc=$sdkResult")
            }
        }
    }

    companion object {
        @JvmStatic
        fun isNullOrEmpty(s: String?): Boolean = s == null || s.isEmpty()
    }
}
