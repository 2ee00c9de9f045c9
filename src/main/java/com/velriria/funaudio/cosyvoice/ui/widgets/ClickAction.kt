package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.HapticFeedbackConstants
import android.view.View
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import haptics.HapticState

        /**
         * Click listener that picks its work from kind; target must be the type that branch casts
         * to.
         * (Build copy: only kind 0, the voice panel's toast action, with its retry of a failed
         * task; the offline transcription, network settings, re-login and the other kinds stay in
         * the full file in src/pending.)
         */
        internal class ClickAction(
    val kind: Int,
    val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            else -> (target as InputPanelController).let {
                val overlay = it.panel.root
                if (HapticState.isHapticEnabled) {
                    overlay.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }

                when (it.toastMode) {
                    PanelToastHelper.ToastMode.RETRY -> {
                        val taskId = it.lastFailedTaskId
                        if (taskId.isNullOrEmpty()) {
                            Logger.w(
                                "FunAudioIME",
                                "btnToastAction retry: lastFailedTaskId is null"
                            )
                            return@let
                        }
                        // Both guards stop a second tap from starting a duplicate retry while one
                        // is in flight, or when the retry gate refuses.
                        if (it.awaitingResult) return@let
                        val retryGate = it.isRetrying
                        if (retryGate != null && !(retryGate.invoke() as Boolean)) return@let
                        Logger.d("FunAudioIME", "btnToastAction retry: taskId=$taskId")
                        it.hidePanel()
                        it.scheduleBindRetry(taskId)
                        it.hideAction?.invoke()
                        VoiceInputManager.retryHistoryData(taskId)
                    }
                    else -> {}
                }
            }
        }
    }
}
