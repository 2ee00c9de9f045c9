/*
 * Forwards the task's intermediate events to service.engineListener and handles its first final
 * result, guarded by coordinator.finalPending. For a one-shot translation, the words go to a
 * posted TranslateResultRunnable and the method returns early. Otherwise the chosen text is
 * committed and recorded in commitContext and the listener's session. The panel then moves to
 * COMPLETED after CompletedStateRunnable runs.
 */
package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView

/**
 * Takes a voice task's final results from the coordinator and commits the result the output mode
 * picks (the words, their polished or styled text, or their translation) into the editor through
 * the keyboard's input session; the panel then shows the completed round.
 * The task's words, translation and result types go to VoiceImeController's session callbacks; the
 * dictation commit is here: the committed words are the round's shown result, which the result page
 * switches and organizes.
 */
class ResultPipeline(
    private val service: FunAudioInputMethodService,
    private val coordinator: VoiceCoordinator
) {

    /** A long press released over the translation zone armed a one-shot translation of this round. */
    fun isOneShotTranslation(): Boolean = service.engineListener.isActive()

    /** The task's words as recognised, before its final result. */
    fun onAsrDone(taskId: String?, text: String?) {
        service.engineListener.onSegment(taskId, text)
    }

    /** The translation the session asked for as it recorded. */
    fun onAsrTranslation(taskId: String?, text: String?) {
        service.engineListener.onFinal(taskId, text)
    }

    /** The result types the task will deliver; the commit waits for none. */
    fun onIntentResult(taskId: String?, types: Array<String>?) {
        service.engineListener.onBatch(taskId, types)
    }

    /** The core cancelled the task: nothing is committed. */
    fun onCancel(reason: String?) {
        Logger.d("FunAudioIME", "onCancel reason=$reason")
        service.engineListener.onCancel()
    }

    /** The first final of the task is committed once; the session then ends. */
    fun onFinalResult(type: Int, taskId: String?, text: String?) {
        // The flag is cleared before any other work, so a second final for the same round returns
        // here.
        if (!coordinator.finalPending) return
        coordinator.finalPending = false
        val state = service.engineListener
        // Empty alternatives become null so that the candidate fallback below picks the words
        // instead.
        val polished = VoiceInputManager.getAlternativeText(taskId, "polish").ifEmpty { null }
        val translated = VoiceInputManager.getAlternativeText(taskId, "translation").ifEmpty { null }
        if (!text.isNullOrEmpty() && isOneShotTranslation()) {
            // The words are translated first; VoiceImeController commits the translation (or the
            // words, when it fails or 30 s pass).
            state.session.asrText = text
            state.session.polishText = polished
            state.session.translationText = translated
            // content takes the translation, which may still be null here. The session is reset,
            // and this path neither commits nor sets COMPLETED.
            state.session.content = translated
            coordinator.resetSession()
            state.mainHandler.post(TranslateResultRunnable(state, state.oneShot.startTime, taskId, text, 0))
            return
        }
        var committed: String? = null
        if (!text.isNullOrEmpty()) {
            // The output mode picks the result committed: ordinal 0 → asr，2 → translation，
            // 其余 → polish (with the style the Hot words tab chose); a missing one gives the words.
            val mode = state.outputMode
            // Example: ordinal 2 with no translation gives a null candidate, so the words are
            // committed and displayed is "asr". Ordinal 1 with polish text commits that text and
            // displays "polish".
            val candidate = when (mode.ordinal) {
                0 -> text
                2 -> translated
                else -> polished
            }
            val commit = candidate ?: text
            val displayed = if (candidate == null || mode.ordinal == 0) "asr" else if (mode.ordinal == 2) "translation" else "polish"
            service.inputSession.commitText(commit)
            committed = commit
            // The snapshot of what was committed where, which undo and redo check.
            service.commitContext.text = commit
            service.commitContext.captureEditorState()
            state.session.note = taskId
            state.session.asrText = text
            state.session.polishText = polished
            state.session.translationText = translated
            // The displayed and selected types both start as the committed type.
            state.displayedType = displayed
            state.selectedType = displayed
            state.resultDelivered = true
            // The history record shows what was committed, outside the polish modes.
            if (mode != AppPreferences.OutputMode.POLISH && mode != AppPreferences.OutputMode.STYLE) {
                VoiceInputManager.selectDisplayedResult(taskId, displayed)
            }
            // A new round drops any organize state left from the previous one.
            service.resultSwitchController?.resetOrganized("new_round")
        }
        // While the panel still shows PROCESSING: the round's result event, and the edit tracking
        // of the committed text starts.
        CompletedStateRunnable(service, committed).run()
        coordinator.resetSession()
        service.voicePanel?.setPanelState(VoiceInputPanelView.PanelState.COMPLETED)
        // The reset, the COMPLETED state and the option refresh happen even when nothing was
        // committed.
        service.resultSwitchController?.refreshOptions()
    }
}
