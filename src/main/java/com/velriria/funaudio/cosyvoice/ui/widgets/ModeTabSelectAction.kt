/*
 * Handles a mode tab pick by selecting the tab at once and committing the swipe, with direction
 * true only for a negative scrollDelta, then notifies the keyboard container.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

/**
 * 模式 Tab 选择回调：
 *   立即选中对应 Tab，通知模式切换，并通知键盘容器。
 */
internal class ModeTabSelectAction(
    private val owner: VoiceInputPanelView,
    private val scrollDelta: Float
) : (Int) -> Unit {
    override fun invoke(tabIndex: Int) {
        owner.sharedModeTabSwitcher.setSelectedTabImmediate(tabIndex)
        owner.modeSwipeListener?.onSwipeCommit(tabIndex, scrollDelta < 0f, false)
        owner.keyboardContainer.onTabSwitched()
    }
}
