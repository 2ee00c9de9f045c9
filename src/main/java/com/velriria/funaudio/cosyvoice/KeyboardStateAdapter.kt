/*
 * Answers keyboard gesture and mode-swipe callbacks from the input method service and its voice
 * panel view. The query methods read live state. The keyboard counts as idle only when the panel
 * is ready and the self-drawn keyboard has no dragging touch and no gesture in progress. The swipe
 * methods switch the service to voice mode or to a keyboard page. They then show the panel and
 * mode tabs that match whatever inputMode the switch left.
 */
package com.velriria.funaudio.cosyvoice

import android.view.HapticFeedbackConstants
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.widgets.ModeSwipeListener
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import haptics.HapticState

/**
 * Answers keyboard gesture and fan menu callbacks from the state of [service] and [panel].
 */
class KeyboardStateAdapter(
    @JvmField val service: FunAudioInputMethodService,
    val panel: VoiceInputPanelView
) : Marker, ModeSwipeListener {

    override fun isKeyboardIdle(): Boolean {
        if (!service.isPanelReady()) return false
        val keyboard = panel.keyboardContainer.selfDrawKeyboard
        if (keyboard != null) {
            // Any single dragging touch makes the keyboard busy. Without a self-drawn keyboard the
            // panel counts as idle once ready.
            if (keyboard.touchStates.values.any { it.dragging }) return false
            if (keyboard.gestureInProgress) return false
        }
        return true
    }

    override fun isSymbolOrNumberMode(): Boolean {
        val mode = service.inputMode
        return mode == InputMode.SYMBOL || mode == InputMode.NUMBER
    }

    override fun performHaptic() {
        // Without a shortcut bar there is no feedback, and the global HapticState switch gates the
        // KEYBOARD_TAP feedback.
        val bar = panel.shortcutBarRoot ?: return
        if (HapticState.isHapticEnabled) {
            bar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
        }
    }

    override fun resetCandidateState() {
        // The pending mode and page (reset to null and -1) and keyboard suppression are cleared
        // before updateKeyboardTabs, so the tabs are rebuilt from the cleared state.
        service.pendingInputMode = null
        service.pendingPageIndex = -1
        service.keyboardsSuppressed = false
        service.updateKeyboardTabs()
    }

    override fun onSwipeCommit(direction: Int, isVoiceMode: Boolean, isInPlace: Boolean) {
        // The gesture label follows isVoiceMode, not direction: true gives "swipe_left".
        val gesture = if (isVoiceMode) "swipe_left" else "swipe_right"
        val svc = service
        // A direction equal to the voice mode's index means the swipe landed on voice. Any other
        // value is a keyboard page.
        if (direction == svc.getVoiceModeIndex()) {
            svc.switchToVoiceMode(gesture, false, isVoiceMode)
        } else {
            svc.switchToKeyboardPage(direction, isInPlace, gesture, isVoiceMode)
        }
        // With no voice panel, both the panel switch and applyModeTabs are skipped.
        val panel = svc.voicePanel ?: return
        if (svc.inputMode == InputMode.VOICE) panel.showVoicePanel()
        else panel.showKeyboardPanel()
        svc.applyModeTabs(svc.inputMode)
    }

    override fun onSwipeRestore(direction: Int, isVoiceMode: Boolean, isInPlace: Boolean) {
        val gesture = if (isVoiceMode) "swipe_left" else "swipe_right"
        val svc = service
        // An in-place restore first switches voice mode with the flag inverted under
        // "swipe_restore". It then re-enters the keyboard page, unless direction is the voice
        // index.
        if (isInPlace) {
            svc.switchToVoiceMode("swipe_restore", false, !isVoiceMode)
            if (direction != svc.getVoiceModeIndex()) svc.switchToKeyboardPage(direction, true, gesture, isVoiceMode)
        } else {
            svc.switchToVoiceMode(gesture, false, isVoiceMode)
        }
        val panel = svc.voicePanel ?: return
        if (svc.inputMode == InputMode.VOICE) panel.showVoicePanel()
        else panel.showKeyboardPanel()
        svc.applyModeTabs(svc.inputMode)
    }
}
