/*
 * Stores the TextView it is given in the overlay's reset or confirm slot, chosen by kind. A null
 * or non-TextView argument makes the cast throw.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.widget.TextView
import app.callbacks.OnTagClickListener

/** Keeps a label of the floating adjust overlay's buttons: kind 0 reset, any other confirm. */
class AdjustLabelCallback(private val overlay: FloatingKeyboardAdjustOverlay, private val kind: Int) : OnTagClickListener {
    override fun invoke(label: Any?): Any? {
        if (kind == 0) overlay.resetLabel = label as TextView else overlay.confirmLabel = label as TextView
        return Unit
    }
}
