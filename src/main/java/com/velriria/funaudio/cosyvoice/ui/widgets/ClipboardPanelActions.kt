/*
 * Runs one of four clipboard-panel actions each time it is invoked, chosen by caseIndex, and
 * always returns Unit. They refresh the shortcut bar, turn on sync, close the overlay, or close
 * the overlay and clear the history.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.View
import com.velriria.funaudio.cosyvoice.ClipboardHistoryManager
import com.velriria.funaudio.cosyvoice.ShortcutBarSync
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode

class ClipboardPanelActions(
    val panel: ClipboardHistoryPanel,
    val caseIndex: Int,
) : () -> Any {
    override fun invoke(): Any {
        // Case 0 refreshes the bar only when a listener is set and the service is in
        // CLIPBOARD_PANEL mode.
        when (caseIndex) {
            0 -> {
                val sync = panel.listener
                if (sync != null) {
                    val imeSvc = (sync as ShortcutBarSync).service
                    if (imeSvc.inputMode == InputMode.CLIPBOARD_PANEL) {
                        imeSvc.refreshShortcutBar()
                    }
                }
            }
            1 -> {
                // Sync is turned on before the manager is initialized and the panel refreshed.
                ClipboardHistoryManager.setSyncEnabled(panel.context, "user_toggle_ime_panel", true)
                ClipboardHistoryManager.ensureInitialized(panel.context)
                panel.refresh()
            }
            2 -> panel.overlayPanel.visibility = View.GONE
            else -> {
                panel.overlayPanel.visibility = View.GONE
                val context = panel.context
                val cleared = ClipboardHistoryManager.clearHistory(context)
                Logger.i("ClipboardPanel", "deleteAll: cleared=$cleared")
                // The history view is refreshed only when clearHistory reports success; on failure
                // only an error is logged.
                if (cleared) {
                    panel.refreshHistory()
                } else {
                    Logger.e("ClipboardPanel", "deleteAll failed, cause=clear_error")
                }
            }
        }
        return Unit
    }
}
