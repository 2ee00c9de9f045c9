/*
 * One Runnable for the posted and delayed actions of global voice mode, chosen by kind. Kinds 0 to
 * 5 act on GlobalVoiceAccessibilityService and any other kind acts on a GlobalVoiceWindow. The
 * target is cast without a check, so the kind and the target type must match, or run throws
 * ClassCastException.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

import com.velriria.funaudio.cosyvoice.R
import android.os.SystemClock
import android.util.TypedValue

internal class GlobalVoiceTask(
    private val kind: Int,
    private val target: Any,
) : Runnable {

    override fun run() {
        when (kind) {
            // Logout, posted when the account becomes anonymous: the session is cancelled, the
            // window hidden, and the state set to HIDDEN, in that order.
            0 -> {
                val service = target as GlobalVoiceAccessibilityService
                service.cancelSession("logout")
                service.window.hide()
                service.setState(GlobalVoiceAccessibilityService.State.HIDDEN, "logout")
            }
            1 -> {
                val service = target as GlobalVoiceAccessibilityService
                val state = service.state
                // A timeout applies only while the session is still STARTING or PROCESSING; in
                // every other state it does nothing.
                if (state == GlobalVoiceAccessibilityService.State.STARTING ||
                    state == GlobalVoiceAccessibilityService.State.PROCESSING
                ) {
                    service.showToast(R.string.global_voice_timeout)
                    service.cancelSession("timeout")
                }
            }
            2 -> (target as GlobalVoiceAccessibilityService).restoreOriginalEditor()
            3 -> (target as GlobalVoiceAccessibilityService).restoreOriginalEditor()
            4 -> (target as GlobalVoiceAccessibilityService).updateOverlay()
            // Translation fallback, armed 3 s after setHint. pendingResult is taken and cleared
            // before the session check, so it is cleared even when the session has already ended.
            5 -> {
                val service = target as GlobalVoiceAccessibilityService
                val result = service.pendingResult
                service.pendingResult = null
                if (service.sessionActive) {
                    if (result != null) {
                        service.commitText(result)
                    } else {
                        service.failSession("translation_fallback_null")
                    }
                }
            }
            else -> {
                // Dims the bubble after 10 s without interaction
                val window = target as GlobalVoiceWindow
                if (window.isShowing) {
                    val uptimeMillis = SystemClock.uptimeMillis()
                    val lastInteraction = window.lastInteractionAt
                    // A touch in progress blocks dimming; otherwise at least 10000 ms must have
                    // passed since lastInteractionAt. Example: last interaction at 5000 and now
                    // 15000 dims the bubble.
                    if (!window.isTouched && uptimeMillis - lastInteraction >= 10000L) {
                        val resources = window.context.resources
                        val value = TypedValue()
                        // The alpha comes from a float resource, with references resolved.
                        resources.getValue(2131100047, value, true)
                        window.waveView.alpha = value.float
                    }
                }
            }
        }
    }
}
