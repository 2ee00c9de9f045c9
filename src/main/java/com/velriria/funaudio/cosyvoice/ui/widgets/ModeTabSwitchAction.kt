/*
 * Runs the optional delegate, then reports the tab-scroll progress for tabIndex to the shared mode
 * tab switcher.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import kotlin.math.abs

class ModeTabSwitchAction(
    val delegate: (() -> Unit)?,
    val keyboardPanel: KeyboardView2,
    val modeTabHost: VoiceInputPanelView,
    val tabIndex: Int
) : () -> Unit {
    override fun invoke() {
        delegate?.invoke()
        // Progress is the drag offset as a share of the screen width, capped at 1, and is 0
        // without an active drag; for example, an offset of -540 on a width of 1080 gives 0.5.
        val progress = abs(if (keyboardPanel.dragActive) keyboardPanel.dragOffset else 0f) / modeTabHost.screenWidth
        modeTabHost.sharedModeTabSwitcher.onTabScrolled(modeTabHost.selectedTab, minOf(1f, progress), tabIndex)
    }
}
