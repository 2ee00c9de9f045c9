/*
 * Runs one of two long-press actions chosen by actionId. Id 0 passes the trimmed candidate word to
 * the container's onCandidateLongPressed. Any other id plays haptic feedback through the shortcut
 * bar's state adapter, and collapses the service to a bubble when voice minimal input is on. Every
 * path returns true, so the long press counts as consumed even when it is dropped early.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView

/**
 * Long-click listener that runs one of two actions chosen by [actionId] on [payload].
 */
class LongClickActions(val actionId: Int, val payload: Any) : View.OnLongClickListener {
    override fun onLongClick(view: View): Boolean {
        when (actionId) {
            0 -> {
                val holder = payload as CandidateViewHolder
                val adapter = holder.adapter
                val rc = adapter.longClickListener ?: return true
                val absPos = holder.currentPosition()
                // An unbound position of -1 is consumed but ignored.
                if (absPos == -1) return true
                val word = adapter.items[absPos]
                val listener = rc.controller.listener ?: return true
                val views = listener.target as KeyboardContainerView
                val handler = views.onCandidateLongPressed
                handler?.apply(word.trim())
                return true
            }
            else -> {
                val adapter = payload as ShortcutBar
                val marker = adapter.stateAdapter
                // The state adapter must be a KeyboardStateAdapter, since any other Marker throws
                // at the cast.
                if (marker != null) {
                    (marker as KeyboardStateAdapter).performHaptic()
                    val keyboardStateAdapter = adapter.stateAdapter as KeyboardStateAdapter
                    // The collapse happens only when the voice minimal input preference is on for
                    // this service.
                    if (AppPreferences.isVoiceMinimalInputEnabled(keyboardStateAdapter.service)) {
                        keyboardStateAdapter.service.collapseToBubble()
                    }
                }
                return true
            }
        }
    }
}
