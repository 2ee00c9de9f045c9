/*
 * Acts on a press of one of the adjust overlay's buttons. Reset clears the active edge and
 * replaces the frame's layout params with new ones built only from the stored width and height, so
 * any other params are dropped. The result is always Unit.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.widget.FrameLayout
import app.callbacks.Action

/** The floating adjust overlay's buttons: kind 0 puts the frame back to its size at the start, any other confirms and closes. */
class AdjustClickAction(private val overlay: FloatingKeyboardAdjustOverlay, private val kind: Int) : Action {
    override fun invoke(): Any? {
        if (kind == 0) {
            overlay.activeEdge = FloatingKeyboardAdjustOverlay.Edge.NONE
            overlay.adjustFrame.layoutParams = FrameLayout.LayoutParams(overlay.initialWidth, overlay.initialHeight)
        } else {
            overlay.dismiss()
        }
        return Unit
    }
}
