/*
 * Rebuilds the function panel's style grid as a callback in one of two modes. The non-zero mode
 * rebuilds at once and, if no style unlocks are loaded yet, asks EquityEngine to load them with a
 * mode 0 callback. That callback rebuilds again only if a non-null result arrived and the panel
 * still shows the LEVEL2 language-style page.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.equity.EquityEngine
import com.velriria.funaudio.cosyvoice.tools.Logger

// Mode 0 handles loaded style unlocks, the other mode a refreshed item list
class FunctionPanelRebuildCallback(private val panel: FunctionPanelView, private val mode: Int) : 
        (Any?) -> Unit {
    override fun invoke(result: Any?) {
        val view = panel
        when (mode) {
            0 -> {
                if (result != null && view.level == FunctionPanelView.Level.LEVEL2
                        && view.level2Page == FunctionPanelView.Level2Page.LANGUAGE_STYLE) {
                    Logger.i(
                        "FunAudioIME",
                        "style unlocks loaded async, rebuild grid: cause=coldstart_rerender"
                    )
                    view.rebuildStyleItems()
                    view.refreshGrid()
                }
            }
            else -> {
                view.rebuildStyleItems()
                view.refreshGrid()
                if (view.styleUnlocks == null) {
                    EquityEngine.loadStyleUnlocks(FunctionPanelRebuildCallback(view, 0))
                }
            }
        }
    }

}
