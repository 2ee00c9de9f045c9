/*
 * Runs one of two click actions chosen by actionId. Id 0 treats payload as a candidate row holder
 * and hands the tapped word to the keyboard container. The word goes to the single-character
 * callback when the expand panel is in filter mode 1, and to the self-drawn candidate view's
 * selection listener otherwise. Then either the open expand panel is reloaded or the expand
 * button's icon is reset. Any other id treats payload as the input method service and opens the
 * hotword-share page.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Intent
import android.view.View
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView

/**
 * Click listener that runs one of two actions chosen by [actionId] on [payload].
 */
class CandidateClickActions(val actionId: Int, val payload: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        when (actionId) {
            0 -> {
                val holder = payload as CandidateViewHolder
                val adapter = holder.adapter
                val clickHandler = adapter.clickListener ?: return
                val position = holder.currentPosition()
                // A position of -1 is dropped, since items[-1] would throw.
                if (position == -1) return
                val word = adapter.items[position]
                val listener = clickHandler.controller.listener ?: return
                // A single space stands for an empty candidate
                val text = if (" " == word) "" else word.trim()
                val container = listener.target as KeyboardContainerView
                val candidateExpandPanel = container.candidateExpandPanel
                // Filter mode 1 on the panel diverts the tap away from the normal selection
                // listener.
                val expandedClick =
                    if (candidateExpandPanel != null && candidateExpandPanel.filterMode == 1) container.onSingleCharCandidateSelected else null
                if (expandedClick != null) {
                    expandedClick.apply(text)
                } else {
                    container.selfDrawCandidateView?.selectionListener?.invoke(position, text)
                }
                val engineHandleProvider = container.sessionIdProvider
                // Without a provider the handle stays 0, which skips the refresh branch below.
                val handle = if (engineHandleProvider != null) (engineHandleProvider.invoke() as Number).toLong() else 0L
                // While the engine still holds input, an open panel reloads candidates for its
                // current filter mode and the chevron is left as it is. A closed panel returns
                // with no change.
                if (handle != 0L && KeyboardEngine.getInput(handle).isNotEmpty()) {
                    val expandPanel = container.candidateExpandPanel
                    if (expandPanel == null || !expandPanel.expanded) return
                    expandPanel.updateCandidates(container.loadCandidates(expandPanel.filterMode))
                    return
                }
                // Reached when there is no handle or the input is empty: unless the panel is
                // expanded, the button shows the down chevron.
                if (candidateExpandPanel?.expanded != true) {
                    container.candidateExpandBtn?.setImageResource(R.drawable.ic_chevron_down)
                }
            }
            else -> {
                payload as FunAudioInputMethodService
                // In order, the overlay is removed, the click is tracked and the intent carrying
                // navigate_to=hotword_share is passed to routeDeeplink.
                payload.removeOverlay()
                FunAudioInputMethodService.trackClickPosition("keyboard_hotword_share_unlock")
                val intent = Intent(payload, MainActivity::class.java).apply {
                    putExtra("navigate_to", "hotword_share")
                }
                payload.routeDeeplink(intent)
            }
        }
    }
}
