/*
 * Routes touches to the overlay by mode: 0 and 1 drive the top and bottom edges vertically, 2
 * drives the left edge horizontally, and any other value the right edge. The overlay's result is
 * returned as the consumed flag.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.MotionEvent
import android.view.View

class DragEdgeTouchListener(
    private val overlay: KeyboardHeightAdjustOverlay,
    private val mode: Int
) : View.OnTouchListener {

    override fun onTouch(view: View?, event: MotionEvent): Boolean {
        return when (this.mode) {
            0 -> overlay.onVerticalTouch(event, KeyboardHeightAdjustOverlay.DragEdge.TOP)
            1 -> overlay.onVerticalTouch(event, KeyboardHeightAdjustOverlay.DragEdge.BOTTOM)
            2 -> overlay.onHorizontalTouch(event, KeyboardHeightAdjustOverlay.DragEdge.LEFT)
            else -> overlay.onHorizontalTouch(event, KeyboardHeightAdjustOverlay.DragEdge.RIGHT)
        }
    }
}
