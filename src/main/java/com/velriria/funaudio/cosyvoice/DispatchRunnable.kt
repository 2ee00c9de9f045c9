/*
 * Performs one of a few small tasks chosen by an integer kind: kind 0 resets the service of every
 * listener held by AppPreferences, and kind 1 prunes recording overlays and reattaches the rest.
 * Kinds 2 and above read shared instances or do nothing; the MainActivity constructor ignores its
 * argument and selects kind 4, which falls into the else branch.
 */
package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.RecordingOverlayHost
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoiceAccessibilityService
import com.velriria.funaudio.cosyvoice.ui.MainActivity

/**
 * Runs one of several small tasks, chosen by [kind].
 */
class DispatchRunnable(val kind: Int) : Runnable {

    constructor(activity: MainActivity) : this(4)

    override fun run() {
        when (kind) {
            0 -> {
                for (q in AppPreferences.listeners) q.service.reset()
            }
            1 -> {
                val overlays = RecordingOverlayHost.overlays
                // Overlays whose activity was garbage collected are dropped first; the null check
                // below still covers a reference cleared in between, and keep-screen-on is set
                // only while the session is CONNECTING or RECORDING.
                overlays.removeAll { it.activityRef.get() == null }
                val isSessionActive = SelreTraHolder.state().let { s ->
                    s == SelreTraService.RecordingState.CONNECTING ||
                    s == SelreTraService.RecordingState.RECORDING
                }
                for (overlay in overlays) {
                    val activity = overlay.activityRef.get()
                    if (activity != null) overlay.attachWindow(activity.window)
                    overlay.setKeepScreenOn(isSessionActive)
                }
            }
            2 -> { GlobalVoiceAccessibilityService.Companion.instance }
            3 -> {}
            else -> {
                val intent = MainActivity.pendingIntent
                val coordinator = LoginCoordinator
                val controller = VoiceStateController
            }
        }
    }
}
