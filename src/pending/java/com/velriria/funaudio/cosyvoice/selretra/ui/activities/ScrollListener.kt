/*
 * Sends RecyclerView scroll callbacks to a target chosen by kind, casting target to the type that
 * kind expects. Scrolling near the end of two history lists loads their next page, guarded by each
 * target's loading flags. Scrolling also refreshes fade effects on a record screen and an
 * original-text fragment, and for kind 6 recomputes proportional positions and sizes from the
 * view's offsets and ranges. On state changes, a drag cancels pending delayed work, closes an
 * expanded clipboard entry or notifies a search screen. Reaching idle schedules delayed work 1500
 * ms later.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraHistoryFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraOriginalFragment
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment
import com.velriria.funaudio.cosyvoice.ui.widgets.ClipboardHistoryPanel

import q0.q_2

internal class ScrollListener(val kind: Int, val target: Any) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        when (kind) {
            2 -> {
                // 历史列表滚动加载更多
                if (dy <= 0) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val totalItemCount = layoutManager.F()
                val lastVisibleItem = layoutManager.T0()
                val fragment = target as SelreTraHistoryFragment
                // Loads when lastVisibleItem is within 5 of totalItemCount, e.g. 35 of 40. hasMore
                // and the two loading flags stop repeated scroll events from starting a second
                // load.
                if (fragment.hasMore && !fragment.loadingMore && !fragment.loading
                    && lastVisibleItem >= totalItemCount - 5
                ) {
                    Logger.d("SelreTraHistoryFragment", "onScrolled: trigger loadMore (lastVisible=$lastVisibleItem, total=$totalItemCount)")
                    fragment.loadRecords(append = true)
                }
            }

            4 -> {
                // 输入法历史列表滚动加载更多
                val fragment = target as InputMethodHistoryFragment
                // There is no direction check here, so any scroll event near the end can load a
                // page, while loading and endReached block repeat or extra requests. The margin is
                // 3: with a total of 20, lastVisibleItem 17 triggers.
                if (fragment.loading || fragment.endReached) return
                val layoutManager = recyclerView.layoutManager as? LinearLayoutManager ?: return
                val totalItemCount = layoutManager.F()
                val lastVisibleItem = layoutManager.T0()
                if (lastVisibleItem >= totalItemCount - 3) {
                    fragment.loadNextPage()
                }
            }

            0 -> (target as NewRecordActivity).updateScrollFade()
            3 -> (target as SelreTraOriginalFragment).updateEdgeFade()
            6 -> {
                val hozScrollOffset = recyclerView.computeHorizontalScrollOffset()
                val vertScrollOffset = recyclerView.computeVerticalScrollOffset()
                val fastScroller = target as q_2
                val vertRange = fastScroller.s.computeVerticalScrollRange()
                val vertExtent = fastScroller.r
                // The vertical flag is set only when the range exceeds the extent and the extent
                // is at least fastScroller.a; the horizontal flag follows the same rule.
                fastScroller.t = vertRange - vertExtent > 0 && vertExtent >= fastScroller.a
                val horizRange = fastScroller.s.computeHorizontalScrollRange()
                val horizExtent = fastScroller.q
                val horizScrollable = horizRange - horizExtent > 0 && horizExtent >= fastScroller.a
                fastScroller.u = horizScrollable

                // When neither direction qualifies, l(0) is called unless v is already 0, and
                // nothing else is updated.
                if (!fastScroller.t && !horizScrollable) {
                    if (fastScroller.v != 0) {
                        fastScroller.l(0)
                    }
                    return
                }
                if (fastScroller.t) {
                    // Example: extent 1000, range 4000 and offset 1000 give 1000 * (1000 + 500) /
                    // 4000 = 375, and a size of min(1000, 1000 * 1000 / 4000) = 250.
                    val newHandleY = (vertExtent.toFloat() * (vertScrollOffset + vertExtent.toFloat() / 2.0f) / vertRange.toFloat()).toInt()
                    fastScroller.l = newHandleY
                    fastScroller.k = kotlin.math.min(vertExtent, (vertExtent * vertExtent) / vertRange)
                }
                if (fastScroller.u) {
                    val newHandleX = (horizExtent.toFloat() * (hozScrollOffset + horizExtent.toFloat() / 2.0f) / horizRange.toFloat()).toInt()
                    fastScroller.o = newHandleX
                    fastScroller.n = kotlin.math.min(horizExtent, (horizExtent * horizExtent) / horizRange)
                }
                // l(1) is called only when v is 0 or 1.
                if (fastScroller.v == 0 || fastScroller.v == 1) {
                    fastScroller.l(1)
                }
            }
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (kind) {
            0 -> {
                val nr2 = target as NewRecordActivity
                val handler = nr2.scrollHandler
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        // Cancelling the pending runnable keeps it from firing during the drag.
                        nr2.layoutPending = true
                        nr2.pendingScrollRunnable?.let { handler.removeCallbacks(it) }
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // The old runnable is removed, and the new one is stored in
                        // pendingScrollRunnable so the next drag or idle can cancel it.
                        nr2.pendingScrollRunnable?.let { handler.removeCallbacks(it) }
                        val r = NewRecordRunnable(nr2, 5)
                        nr2.pendingScrollRunnable = r
                        handler.postDelayed(r, 1500L)
                    }
                }
            }

            1 -> {
                // Only the start of a drag is reported; other states are ignored.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    (target as SearchActivity).onListDragStarted()
                    return
                }
            }

            3 -> {
                val ef = target as SelreTraOriginalFragment
                when (newState) {
                    RecyclerView.SCROLL_STATE_DRAGGING -> {
                        ef.highlightsDeferred = true
                        ef.mainHandler.removeCallbacks(ef.scrollRunnable)
                        val imm = ef.context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                        imm?.hideSoftInputFromWindow(ef.view?.windowToken, 0)
                    }

                    RecyclerView.SCROLL_STATE_IDLE -> {
                        // Removing first keeps one scrollRunnable queued, so each idle restarts
                        // the 1500 ms wait.
                        ef.mainHandler.removeCallbacks(ef.scrollRunnable)
                        ef.mainHandler.postDelayed(ef.scrollRunnable, 1500L)
                    }
                }
            }

            5 -> {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    val panel = target as ClipboardHistoryPanel
                    // Collapses the expanded entry and clears the reference, so later drags do
                    // nothing until another entry is set.
                    if (panel.expandablePanel != null) {
                        panel.expandablePanel?.collapse(true)
                        panel.expandablePanel = null
                        return
                    }
                    return
                }
            }
        }
    }
}
