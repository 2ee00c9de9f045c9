/*
 * Tracks one pointer on a clipboard row and keeps its gesture state in Ref boxes supplied from
 * outside, so that state outlives each call. Down records the start point and the strip's current
 * offset. A move decides once whether the gesture is a horizontal drag. Up or cancel then settles
 * the strip open or closed through the holder and records the open row in the panel.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import kotlin.jvm.internal.Ref

/**
 * A clipboard row's touches: a horizontal drag past the touch slop slides the content strip (at
 * most one row height to the left), and on release it opens to show the delete button when slid
 * past half of that, else closes; a touch that never drags is the row's tap.
 */
class SwipeDeleteTouchListener(
    val holder: ExpandablePanel,
    val startX: Ref.FloatRef,
    val startY: Ref.FloatRef,
    val touchSlop: Int,
    val tapListener: View.OnClickListener,
    val offsetX: Ref.FloatRef,
    val content: View,
    val tracking: Ref.BooleanRef,
    val list: ViewGroup,
    val adapter: ClipboardHistoryAdapter,
    val panel: ClipboardHistoryPanel,
) : View.OnTouchListener {

    override fun onTouch(v: View, event: MotionEvent): Boolean {
        // Measured from the recorded start; on a down event this value is stale and unused.
        val dx = event.rawX - startX.element
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                startX.element = event.rawX
                startY.element = event.rawY
                offsetX.element = content.translationX
                tracking.element = false
            }
            MotionEvent.ACTION_MOVE -> {
                // The drag is claimed only past the slop and when more horizontal than vertical,
                // so vertical scrolling stays with the list; after that the list may no longer
                // intercept.
                if (!tracking.element && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(event.rawY - startY.element)) {
                    tracking.element = true
                    list.requestDisallowInterceptTouchEvent(true)
                    // Only one row stays open: another open row closes when this one is dragged.
                    val open = panel.openPanel
                    if (open != null && open !== holder) open.collapse(true)
                }
                if (tracking.element) {
                    // Starts from the offset at down, so dragging an open row continues from
                    // -rowHeight; with rowHeight 120, dx -200 gives -120, and dx 50 on a closed
                    // row gives 0.
                    content.translationX = (offsetX.element + dx).coerceIn(-adapter.rowHeight, 0f)
                }
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (tracking.element) {
                    tracking.element = false
                    // Past half the row height it snaps open, beyond -60 for a row 120 high.
                    if (content.translationX < -adapter.rowHeight / 2) {
                        holder.expand()
                        panel.openPanel = holder
                    } else {
                        holder.collapse(true)
                        if (panel.openPanel === holder) panel.openPanel = null
                    }
                } else if (event.actionMasked == MotionEvent.ACTION_UP) {
                    // A cancel without a drag is not taken as a tap.
                    tapListener.onClick(content)
                }
            }
        }
        // Always consumed, so this view receives the rest of the gesture.
        return true
    }
}
