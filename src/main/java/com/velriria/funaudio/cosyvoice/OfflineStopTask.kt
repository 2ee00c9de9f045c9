/*
 * A delayed Runnable that settles the voice panel after an offline stop, first checking that the
 * recording it was made for is still the latest.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState

/**
 * Runs after an offline stop of recording [recordingSeq]; a newer recording makes it do nothing.
 * Variant 0 (1 s later): the panel rests and its toast card offers to transcribe the saved task.
 * Variant 1 (5 s later): a panel still processing rests.
 */
class OfflineStopTask(
    val service: FunAudioInputMethodService,
    val recordingSeq: Int,
    val variant: Int
) : Runnable {
    override fun run() {
        if (service.recordingSeq != recordingSeq) return
        val panel = service.voicePanel ?: return
        if (variant == 0) {
            // Variant 0 also needs the service still marked offline-stopped and a saved pending
            // task id. If either is missing, the panel is left untouched.
            if (!service.offlineStopped) return
            val taskId = service.applicationContext.getSharedPreferences("offline_transcribe_store", Context.MODE_PRIVATE)
                .getString("pending_offline_task_id", null) ?: return
            panel.setPanelState(PanelState.IDLE)
            // The task id is handed to the toast controller before the card shows.
            panel.toastController.pendingOfflineTaskId = taskId
            panel.showOfflineTranscribe(service.getString(R.string.offline_transcribe_hint))
        } else if (panel.panelState == PanelState.PROCESSING) {
            panel.setPanelState(PanelState.IDLE)
        }
    }
}
