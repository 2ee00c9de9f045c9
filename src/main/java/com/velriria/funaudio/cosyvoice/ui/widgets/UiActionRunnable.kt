package com.velriria.funaudio.cosyvoice.ui.widgets

/**
 * Runnable that performs one of several small UI actions, selected by [kind].
 * The meaning of [target] and [argument] depends on the kind.
 *
 * Build copy: kind 8, the result page's editor action resting the panel; the other kinds (the
 * bubble fan menu, the QA panel's gallery save, sharing, the mode switch, the panel's geometry
 * log) stay in the whole file in src/pending.
 */
internal class UiActionRunnable(
    val kind: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            // Runs the wrapped action first, then returns the panel to IDLE.
            8 -> {
                (target as Runnable).run()
                (argument as VoiceInputPanelView).setPanelState(VoiceInputPanelView.PanelState.IDLE)
            }
        }
    }
}
