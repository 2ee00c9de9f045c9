/*
 * Closes the given share panel when run with kind 0; any other kind does nothing.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

/** The share panel's deferred step: kind 0 closes the panel once it has faded out. */
class ShareSheetHideTask(private val panel: SharePanelDialog, private val kind: Int) : Runnable {
    override fun run() {
        if (kind == 0) panel.dismiss()
    }
}
