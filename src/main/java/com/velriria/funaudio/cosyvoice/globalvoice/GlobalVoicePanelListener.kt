/*
 * Feeds voice engine callbacks into the global voice accessibility service instead of a visible
 * panel: volume levels drive the wave view, final text is committed according to the output mode,
 * and engine panel states become service states. setLevel, setHint and applyPanelState return at
 * once when the service's session is not active, so callbacks that arrive after a session ends
 * change nothing there.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

import android.content.Context
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.VoiceSessionCoordinator
import com.velriria.funaudio.cosyvoice.VoiceInputView
import com.velriria.funaudio.cosyvoice.VoiceInputManager

internal class GlobalVoicePanelListener(
    private val service: GlobalVoiceAccessibilityService,
) : VoiceInputView {
    override fun getContext(): Context = service

    override fun setLevel(level: Float) {
        if (!service.sessionActive || service.state != GlobalVoiceAccessibilityService.State.RECORDING) return
        service.window.waveView.setVolume(level)
    }

    override fun setText(text: String) {
        // Preview ignored in background (no panel)
    }

    override fun showStatus(resId: String) {
        // No status UI in global voice mode
    }

    override fun setHint(text: String?) {
        if (!service.sessionActive) return
        // A null output mode is handled as POLISH.
        when (service.outputMode ?: AppPreferences.OutputMode.POLISH) {
            AppPreferences.OutputMode.ORIGINAL -> {
                text?.let { service.commitText(it) }
            }
            AppPreferences.OutputMode.POLISH, AppPreferences.OutputMode.STYLE -> {
                // POLISH and STYLE prefer the service's pendingQuery over the engine text; nothing
                // is committed when both are null.
                val t = service.pendingQuery ?: text
                if (t != null) service.commitText(t)
            }
            AppPreferences.OutputMode.TRANSLATE -> {
                // A translation already fetched in showFinal is handed to resumeTranslation and
                // the engine text is not used.
                if (service.translationText != null) {
                    GlobalVoiceAccessibilityService.resumeTranslation(service)
                } else {
                    // With no translation, the untranslated text is parked in pendingResult and a
                    // kind-5 task is armed for 3000 ms. Removing the old timeoutTask first leaves
                    // only one pending fallback, which later commits pendingResult or fails the
                    // session.
                    service.pendingResult = text
                    service.mainHandler.removeCallbacks(service.timeoutTask)
                    service.mainHandler.postDelayed(
                        GlobalVoiceTask(5, service).also { service.timeoutTask = it },
                        3000
                    )
                }
            }
        }
    }

    /** The task's final words; in translation mode the engine's translation of them is held first. */
    override fun showFinal(text: String) {
        if (service.outputMode == AppPreferences.OutputMode.TRANSLATE) {
            // An empty alternative becomes null so setHint takes the fallback path. Example:
            // translation "" gives translationText null, the final words go to pendingResult and
            // are committed 3 s later if the session is still active.
            service.translationText = VoiceInputManager.getAlternativeText(service.coordinator?.activeTaskId, "translation").ifEmpty { null }
        }
        setHint(text)
    }

    override fun onStart() {}

    override fun onStop() {}

    override fun applyPanelState(update: VoiceSessionCoordinator.PanelStateUpdate) {
        if (!service.sessionActive) return
        when (update) {
            // Only RECORDING and PROCESSING updates move the service state; every other update is
            // ignored.
            VoiceSessionCoordinator.PanelStateUpdate.RECORDING ->
                service.setState(GlobalVoiceAccessibilityService.State.RECORDING, "engine_started")
            VoiceSessionCoordinator.PanelStateUpdate.PROCESSING ->
                service.setState(GlobalVoiceAccessibilityService.State.PROCESSING, "engine_processing")
            else -> {}
        }
    }
}
