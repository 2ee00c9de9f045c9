package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryPanel

/**
 * Build copy: kind 5, the clipboard history list. The whole file stays in src/pending/java until
 * the rest of its kinds join.
 */
internal class ScrollListener(val kind: Int, val target: Any) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (kind) {
            5 -> {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    val panel = target as ClipboardHistoryPanel
                    // The first drag collapses the open expandable panel and clears the reference,
                    // so later drags do nothing until another is set.
                    if (panel.openPanel != null) {
                        panel.openPanel?.collapse(true)
                        panel.openPanel = null
                        return
                    }
                    return
                }
            }
        }
    }
}
