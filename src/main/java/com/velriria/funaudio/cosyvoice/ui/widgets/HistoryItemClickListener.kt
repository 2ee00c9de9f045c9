/*
 * Serves both buttons of a clipboard history row, and the order of the constructor's arguments
 * picks which one. Any tap first clears the panel's record of the open row, then either closes the
 * row or deletes its entry.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.View
import com.velriria.funaudio.cosyvoice.ClipboardHistoryManager

/**
 * A clipboard row's buttons. Given the panel first, the delete button under the strip: the row's
 * entry leaves the store and the list is read again. Given the row first, the strip's close
 * button: the row slides closed.
 */
class HistoryItemClickListener private constructor(
    val panel: ClipboardHistoryPanel,
    val holder: ExpandablePanel,
    val delete: Boolean,
) : View.OnClickListener {

    constructor(panel: ClipboardHistoryPanel, holder: ExpandablePanel) : this(panel, holder, true)

    constructor(holder: ExpandablePanel, panel: ClipboardHistoryPanel) : this(panel, holder, false)

    override fun onClick(v: View) {
        // This is cleared before either action so the panel stops treating this row as the open
        // one.
        if (panel.openPanel === holder) panel.openPanel = null
        if (!delete) {
            holder.collapse(true)
            return
        }
        // A position outside the adapter's items ends the tap with nothing deleted.
        val item = panel.historyAdapter.items.getOrNull(holder.currentPosition()) ?: return
        // The list is read again only when the store reports that an entry was removed.
        if (ClipboardHistoryManager.deleteEntry(panel.context, item.id)) panel.refreshHistory()
    }
}
