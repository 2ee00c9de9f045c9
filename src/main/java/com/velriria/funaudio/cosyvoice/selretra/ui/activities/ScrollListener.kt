/*
 * Handles RecyclerView scroll callbacks for a target picked by kind. Kind 3 casts target to
 * SelreTraOriginalFragment, refreshes its edge fade on every scroll, and manages its delayed
 * scrollRunnable and the keyboard on drag and idle. Kind 5 casts target to ClipboardHistoryPanel
 * and collapses its open entry when a drag starts. Other kinds are ignored, and a target of the
 * wrong type fails at the cast.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraOriginalFragment
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryPanel

/**
 * Build copy: kind 3, the memo detail's original tab, and kind 5, the clipboard history list. The whole file stays in src/pending/java until
 * the rest of its kinds join.
 */
internal class ScrollListener(val kind: Int, val target: Any) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (kind) {
            3 -> (target as SelreTraOriginalFragment).updateEdgeFade()
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (kind) {
            3 -> {
                val ef = target as SelreTraOriginalFragment
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        ef.highlightsDeferred = true
                        // Cancelling scrollRunnable here stops a post left by an earlier idle from
                        // firing during the drag.
                        ef.mainHandler.removeCallbacks(ef.scrollRunnable)
                        val imm = ef.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.hideSoftInputFromWindow(ef.view?.windowToken, 0)
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // Removing before posting keeps at most one scrollRunnable queued, so each
                        // idle restarts the 1500 ms wait instead of stacking extra runs.
                        ef.mainHandler.removeCallbacks(ef.scrollRunnable)
                        ef.mainHandler.postDelayed(ef.scrollRunnable, 1500L)
                    }
                }
            }

            5 -> {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    val panel = target as ClipboardHistoryPanel
                    // Clearing openPanel after collapse(true) means a later drag finds nothing to
                    // collapse.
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
