package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Runnable that performs one of several small UI actions, selected by [kind].
 * The meaning of [target] and [argument] depends on the kind.
 *
 * Build copy: kinds 0 and 1, the bubble fan menu's exit and editor-action select, and kind 8, the
 * result page's editor action resting the panel; the other kinds (the QA panel's gallery save, sharing, the mode switch, the panel's geometry
 * log) stay in the whole file in src/pending.
 */
internal class UiActionRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val m = target as BubbleFanMenu
                // Cancels the pending exit animation before detaching so it cannot run on a
                // removed view.
                m.mainHandler.removeCallbacks(m.exitAnimRunnable)
                m.detachView(argument as String)
                m.resetVisuals()
            }

            1 -> {
                val m = target as BubbleFanMenu
                val bubble = m.bubbleView
                if (haptics.HapticState.isHapticEnabled) {
                    bubble.performHapticFeedback(3)
                }
                // Payload is always logged as 0 here.
                Logger.i("BubbleFanMenu", "fanMenu: select item=${(argument as MenuItem2).index} payload=0 phase=${
                    when (m.phase) {
                        BubbleFanMenu.Phase.DRAG -> "drag"
                        BubbleFanMenu.Phase.TAP -> "tap"
                        BubbleFanMenu.Phase.AUTO -> "auto"
                    }
                }")
                // Dismisses after logging so the phase read above still reflects the selection.
                m.dismiss("select", false, false)
            }

            // Runs the wrapped action first, then returns the panel to IDLE.
            8 -> {
                (target as Runnable).run()
                (argument as VoiceInputPanelView).setPanelState(VoiceInputPanelView.PanelState.IDLE)
            }
        }
    }
}
