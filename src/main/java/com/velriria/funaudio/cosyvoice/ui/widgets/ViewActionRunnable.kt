/*
 * Plays a keyboard-tap haptic on the toolbar when run with kind 1 and HapticState has haptics on;
 * any other kind, or haptics off, does nothing.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.HapticFeedbackConstants
import haptics.HapticState

/**
 * Runs once the result page's editor action is confirmed (kind 1): the page's tap feedback, which
 * its click leaves until the action runs.
 */
class ViewActionRunnable(val toolbar: ResultSwitchBar, val kind: Int) : Runnable {
    override fun run() {
        if (kind == 1 && HapticState.isHapticEnabled) {
            toolbar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }
}
