/*
 * Completes a switch between the voice panel and the text side once the transition animator ends.
 * It first clears the host's animator and transitioning flag, then runs the branch for the
 * direction given by toVoice. It then sets both panels' translation back to zero. Last, it calls
 * endCallback, or, when switching to voice with no callback, commits the swipe through the
 * KeyboardStateAdapter. The adapter's candidate state is reset at the end of every run.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.KeyboardStateAdapter
import com.velriria.funaudio.cosyvoice.ModeTabSwitcherView

class TabSwitchAnimationEndListener(
    private val host: VoiceInputPanelView,
    private val toVoice: Boolean,
    private val jumpToTab: Boolean,
    private val contentPanel: ViewGroup,
    private val sidePanel: ViewGroup,
    private val endCallback: (() -> Unit)?,
    private val swipeOffset: Float
) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animation: Animator) {
        val host = host
        host.transitionAnimator = null
        host.modeTransitioning = false
        if (toVoice) {
            // The keyboard container is touched only while voiceTabSwitched is set; going toward
            // voice, it just clears inputMode.
            if (host.voiceTabSwitched) {
                (host.modeSwipeListener as KeyboardStateAdapter?)?.let { adapter ->
                    adapter.panel.keyboardContainer.inputMode = null
                }
            }
            host.voiceTabSwitched = false
            // A negative pendingTabIndex means no pending tab, so -1 falls back to voiceTabIndex
            // while 2 selects tab 2.
            val targetTab = host.pendingTabIndex.takeIf { it >= 0 }
                ?: host.sharedModeTabSwitcher.voiceTabIndex
            if (jumpToTab) {
                host.sharedModeTabSwitcher.jumpToSelectedTab(targetTab)
            } else {
                host.sharedModeTabSwitcher.setSelectedTabImmediate(targetTab)
            }
        } else {
            if (host.voiceTabSwitched) {
                (host.modeSwipeListener as KeyboardStateAdapter?)?.let { adapter ->
                    val actualContainer = adapter.panel.keyboardContainer
                    // If a mode is stored, it is cleared, the pending layout becomes
                    // englishTabSurface, and that mode is shown again; with no stored mode,
                    // nothing changes.
                    actualContainer.inputMode?.let { miniMode ->
                        actualContainer.inputMode = null
                        actualContainer.englishTabSurface = actualContainer.pendingLayout
                        actualContainer.showKeyboardMode(miniMode, actualContainer.pendingRefresh, false)
                    }
                }
            }
            host.voiceTabSwitched = false
            // Going back to text puts the host's saved text tab and selected tab back on the
            // shared switcher.
            host.sharedModeTabSwitcher.setTextTab(host.textTab)
            host.sharedModeTabSwitcher.setSelectedTabImmediate(host.selectedTab)
            // Coming from the voice panel hides the keyboard container and clears its key bubble;
            // otherwise only the shared collapse button is hidden.
            if (host.fromVoicePanel) {
                val keyboardContainerView = host.getKeyboardContainerView()
                keyboardContainerView.visibility = View.GONE
                keyboardContainerView.keyBubble?.clear()
            } else {
                host.binding.sharedCollapseBtn.visibility = View.GONE
            }
        }
        // Both panels are reset in either direction, before the callback or swipe commit runs.
        contentPanel.translationX = 0f
        sidePanel.translationX = 0f
        if (endCallback != null) {
            endCallback()
        } else if (toVoice) {
            (host.modeSwipeListener as KeyboardStateAdapter?)?.let { l ->
                val target = host.pendingTabIndex.takeIf { it >= 0 }
                    ?: host.sharedModeTabSwitcher.voiceTabIndex
                // The target tab is chosen as in the voice branch above; the second argument is
                // true only when swipeOffset is negative.
                l.onSwipeCommit(target, swipeOffset < 0f, false)
            }
        }
        (host.modeSwipeListener as KeyboardStateAdapter?)?.resetCandidateState()
    }
}
