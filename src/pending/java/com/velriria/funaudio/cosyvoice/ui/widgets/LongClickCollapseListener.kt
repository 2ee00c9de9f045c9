/*
 * Handles a long press on the voice panel. It gives haptic feedback when enabled and then
 * collapses the keyboard, but only if the service is still reachable and minimal voice input is
 * turned on. The long press is always consumed.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.HapticFeedbackConstants
import android.view.View
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import dispatch.ImeBridgeImpl
import settings.HapticSettings
import java.lang.ref.WeakReference

class LongClickCollapseListener(
    val panelView: VoiceInputPanelView,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        if (HapticSettings.enabled) {
            panelView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }

        // onboardingMode 期间长按不折叠键盘
        if (panelView.onboardingMode) return true

        val listener = panelView.voiceInputListener
        if (listener != null) {
            // The service is held through a weak reference; when it has been collected, the press
            // does nothing more.
            val service =
                ((listener as ImeBridgeImpl).target as WeakReference<*>).get() as FunAudioInputMethodService?
            if (service != null && AppPreferences.isVoiceMinimalInputEnabled(service)) {
                service.collapseKeyboard("collapse_long_press")
            }
        }
        return true
    }
}
