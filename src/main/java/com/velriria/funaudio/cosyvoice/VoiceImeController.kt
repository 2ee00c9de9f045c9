package com.velriria.funaudio.cosyvoice

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.velriria.funaudio.cosyvoice.AppPreferences.OutputMode
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView

/**
 * 语音 IME 控制器。
 *
 * Build copy: the state of the shown voice result that the result switch reads (task, shown and
 * selected type, output mode) and the one-shot translation a long press's release over the
 * translation zone arms. The other result callbacks and the polish / translation waits stay in the
 * whole file in src/pending; ResultPipeline commits the dictation.
 */
class VoiceImeController(
    @JvmField val serviceRef: ServiceRef,
    @JvmField val committedText: EditorFieldSnapshot
) {

    /**
     * Every SDK callback re-posts its work here, so result handling, commits and timeouts all run
     * on the main thread in post order.
     */
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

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

    // ---- 语音会话状态 ----
    /** 单次翻译任务状态（active/finished/startTime 为会话序号/sessionId 为请求 id） */
    @JvmField
    val oneShot = TaskSession().apply { sessionId = -1L }
    /** 一次性翻译的目标语言 */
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

    fun isActive(): Boolean = oneShot.isActive()

    /** A preset picked on the function panel: the next session's output mode, as the style tab applies it. */
    fun selectStyle(preset: SkillStylePreset) {
        val context = serviceRef.service
        val oldMode = AppPreferences.getOutputMode(context)
        val level = preset.polishLevel()
        if (level != null) {
            AppPreferences.setPolishLevel(context, level)
            VoiceInputManager.setPolishLevel(level.engineLevel)
        }
        val mode = if (preset == SkillStylePreset.ORIGINAL) OutputMode.ORIGINAL
            else if (preset == SkillStylePreset.TRANSLATE) OutputMode.TRANSLATE else OutputMode.POLISH
        AppPreferences.setOutputMode(context, mode)
        if (oldMode == OutputMode.STYLE) VoiceInputManager.setPolishStyle("")
        Logger.i("FunAudioIME", "selectStyle: preset=${preset.id} mode=${oldMode.value}->${mode.value}")
    }

    /** A custom style picked on the function panel: STYLE output with that style from the next session. */
    fun selectCustomStyle(styleId: String) {
        val context = serviceRef.service
        AppPreferences.setPolishStyle(context, styleId)
        AppPreferences.setOutputMode(context, OutputMode.STYLE)
        VoiceInputManager.setPolishStyle(styleId)
        Logger.i("FunAudioIME", "selectCustomStyle: styleId=$styleId")
    }

    /**
     * 取消 SDK 翻译回调和翻译超时计时器，并重置一次性翻译的全部状态。
     */
    fun terminateOneShot(reason: String?) {
        // A requestId of -1 means no SDK translate request is outstanding, so there is nothing to
        // cancel.
        val requestId = oneShot.sessionId
        if (requestId >= 0) {
            VoiceInputManager.cancelTranslateCallback(requestId)
        }
        val timeout = translateTimeout
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout)
            translateTimeout = null
        }
        // This is marked only for a translate-mode one-shot that is still active, so onFinal can
        // drop late translations for the same task.
        if (oneShot.isActive() && requestedMode == AppPreferences.OutputMode.TRANSLATE) {
            oneShotEnded = true
        }
        if (oneShot.isActive()) {
            Logger.i("FunAudioIME", "one-shot translation state: from=active to=terminal reason=$reason sessionSeq=${oneShot.startTime} requestId=$requestId")
        }
        // The state is reset unconditionally, so calling this again or with no active one-shot is
        // harmless.
        oneShot.active = false
        oneShot.finished = true
        oneShot.sessionId = -1
        pendingSource = null
        pendingTranslateSource = null
    }

    /**
     * 一次性翻译回退提交。
     *
     * 依次尝试按请求模式选出的结果、[pendingTranslateSource]、ASR 原文，
     * 交给 [deliverTranslation] 提交；有可用文本时提示用户已回退。
     */
    fun fallbackToOneShotTranslation(taskId: String?, reason: String?) {
        // Marking the one-shot ended before delivery makes any translation that arrives later get
        // dropped.
        if (requestedMode == OutputMode.TRANSLATE && isNullOrEmpty(session.translationText)) {
            oneShotEnded = true
        }
        var source: String?
        var type: String
        // The fallback order is: the requested mode's result, then pendingTranslateSource, then
        // the raw ASR text.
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
            type = "polish"
        }
        if (isNullOrEmpty(source)) {
            source = session.asrText
            type = "asr"
        }

        Logger.w("FunAudioIME", "one-shot translate fallback reason=$reason sessionSeq=${oneShot.startTime} taskId=$taskId requestId=${oneShot.sessionId}")

        // This is computed before deliverTranslation, which resets state; the toast is shown only
        // when there was text to commit.
        val failed = isNullOrEmpty(source)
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
     * 文本为空时显示失败状态；否则提交文本、记录展示类型并刷新面板。
     *
     * [waitedForTranslation] 为 true 时展示类型固定为 translation，否则使用 [resultTypeLabel]。
     */
    fun deliverTranslation(taskId: String?, text: String?, resultTypeLabel: String?, waitedForTranslation: Boolean) {
        // Delivery happens at most once per one-shot, because the reset below makes any later call
        // a no-op.
        if (oneShot.isActive()) {
            val timeout = translateTimeout
            if (timeout != null) {
                mainHandler.removeCallbacks(timeout)
                translateTimeout = null
            }
            val requestId = oneShot.sessionId
            if (requestId >= 0) {
                VoiceInputManager.cancelTranslateCallback(requestId)
            }
            oneShot.active = false
            oneShot.finished = true
            oneShot.sessionId = -1
            pendingSource = null
            pendingTranslateSource = null

            val service = serviceRef.service as FunAudioInputMethodService
            if (text.isNullOrEmpty()) {
                Logger.e("FunAudioIME", "one-shot terminal has no fallback taskId=$taskId requestId=$requestId reason=$resultTypeLabel")
                service.voicePanel?.showStatus(service.getString(R.string.status_error_generic))
            } else {
                // When the translation was awaited, "translation" is always shown, whatever label
                // the caller passed.
                val displayType = if (waitedForTranslation) "translation" else resultTypeLabel
                service.inputSession.commitText(text)
                committedText.text = text
                committedText.captureEditorState()
                session.note = taskId
                displayedType = displayType
                selectedType = displayType
                resultDelivered = true

                Logger.i("FunAudioIME", "one-shot translation state: from=waiting to=delivered reason=$resultTypeLabel taskId=$taskId requestId=$requestId")

                // Background work is queued only when there is a task ID to attach it to.
                if (!isNullOrEmpty(taskId)) {
                    val action = DeferredAction(waitedForTranslation, taskId, text, displayType, 2)
                    FunAudioInputMethodService.ioExecutor.execute(action)
                }
                service.voicePanel?.setPanelState(VoiceInputPanelView.PanelState.COMPLETED)
                service.resultSwitchController?.refreshOptions()
            }
        }
    }

    fun switchDisplayedResult(resultType: String?) {
        Logger.i("FunAudioIME", "result switch selectedType: from=$selectedType to=$resultType taskId=${session.note}")
        selectedType = resultType
    }

    /**
     * The editor's action has taken the round's text (sent, searched ...): a pending one-shot ends
     * and the result can no longer be switched, organized or undone.
     */
    fun restore() {
        terminateOneShot("editor_action")
        resultDelivered = false
        committedText.reset()
    }

    companion object {
        @JvmStatic
        fun isNullOrEmpty(s: String?): Boolean = s == null || s.isEmpty()
    }
}
