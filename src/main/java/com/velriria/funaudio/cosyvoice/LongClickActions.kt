package com.velriria.funaudio.cosyvoice

import android.view.View
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView

/**
 * Long-click listener that runs one of two actions chosen by [actionId] on [payload].
 *
 * Build copy: action 0, a long press on a cell of the expanded candidate grid. The whole file
 * stays in src/pending/java until the shortcut bar (action 1) joins.
 */
class LongClickActions(val actionId: Int, val payload: Any) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        when (actionId) {
            else -> {
                val holder = payload as CandidateViewHolder
                val adapter = holder.adapter
                // Long clicks are always consumed, even when no handler runs.
                val rc = adapter.longClickListener ?: return true
                val absPos = holder.currentPosition()
                if (absPos == -1) return true
                val word = adapter.items[absPos]
                val listener = rc.controller.listener ?: return true
                val views = listener.target as KeyboardContainerView
                val handler = views.onCandidateLongPressed
                handler?.apply(word.trim())
                return true
            }
        }
    }
}
