package com.velriria.funaudio.cosyvoice.globalvoice

import android.content.Context
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.VoiceSessionCoordinator
import com.velriria.funaudio.cosyvoice.VoiceInputView

internal class GlobalVoicePanelListener(
    private val service: GlobalVoiceAccessibilityService,
) : VoiceInputView {
    override val context: Context get() = service

    override fun setLevel(level: Float) {
        // Level updates outside an active recording are dropped so the wave does not move after
        // stop.
        if (!service.sessionActive || service.state != GlobalVoiceAccessibilityService.State.RECORDING) return
        service.window.waveView.updateLevel(level)
    }

    override fun setText(text: String) {
        // Preview ignored in background (no panel)
    }

    override fun showStatus(resId: String) {
        // No status UI in global voice mode
    }

    override fun setHint(text: String?) {
        if (!service.sessionActive) return
        // A missing output mode is treated as POLISH.
        when (service.outputMode ?: AppPreferences.OutputMode.POLISH) {
            AppPreferences.OutputMode.COMMAND -> {
                text?.let { service.commitText(it) }
            }
            AppPreferences.OutputMode.POLISH -> {
                // In POLISH mode a pending query takes precedence over the hint text.
                val t = service.pendingQuery ?: text
                if (t != null) service.commitText(t)
            }
            AppPreferences.OutputMode.TRANSLATION -> {
                // With translation text present, translation resumes; otherwise the hint is held
                // and committed after 3 s by task kind 5.
                if (service.translationText != null) {
                    GlobalVoiceAccessibilityService.resumeTranslation(service)
                } else {
                    service.pendingResult = text
                    // Any earlier timeout task is removed first so only one deferred commit is
                    // pending.
                    service.mainHandler.removeCallbacks(service.timeoutTask)
                    service.mainHandler.postDelayed(
                        GlobalVoiceTask(5, service).also { service.timeoutTask = it },
                        3000
                    )
                }
            }
        }
    }

    override fun onStart() {}

    override fun onStop() {}

    override fun applyPanelState(update: VoiceSessionCoordinator.PanelStateUpdate) {
        // Engine state changes after the session ended are ignored so a finished session is not
        // moved back into RECORDING or PROCESSING.
        if (!service.sessionActive) return
        when (update) {
            VoiceSessionCoordinator.PanelStateUpdate.RECORDING ->
                service.setState(GlobalVoiceAccessibilityService.State.RECORDING, "engine_started")
            VoiceSessionCoordinator.PanelStateUpdate.PROCESSING ->
                service.setState(GlobalVoiceAccessibilityService.State.PROCESSING, "engine_processing")
            else -> {}
        }
    }
}
