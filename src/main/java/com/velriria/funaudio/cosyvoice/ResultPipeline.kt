package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView

/**
 * Takes a voice task's final results from the coordinator and commits the recognised text into
 * the editor through the keyboard's input session; the panel then shows the completed round.
 * Only the dictation commit: polish, translation and the result switch (VoiceImeController, still
 * in src/pending/java) join with the result page.
 */
class ResultPipeline(
    private val service: FunAudioInputMethodService,
    private val coordinator: VoiceCoordinator
) {

    fun isOneShotTranslation(): Boolean = false

    /** A failed task: the panel offers to retry it, on the main thread. */
    fun onError(errorCode: Int, taskId: String?, message: String?) {
        Logger.e("FunAudioIME", "onVoiceError errorCode=$errorCode message=$message taskId=$taskId")
        service.mainHandler.post(androidx.profileinstaller.a_2(service, errorCode, taskId, 2))
    }

    /** The first final of the task is committed once; the session then ends. */
    fun onFinalResult(type: Int, taskId: String?, text: String?) {
        if (!coordinator.finalPending) return
        coordinator.finalPending = false
        if (!text.isNullOrEmpty()) {
            service.inputSession.commitText(text)
            // The snapshot of what was committed where, which undo and redo check.
            service.commitContext.text = text
            service.commitContext.captureEditorState()
        }
        coordinator.resetSession()
        service.voicePanel?.setPanelState(VoiceInputPanelView.PanelState.COMPLETED)
    }
}
