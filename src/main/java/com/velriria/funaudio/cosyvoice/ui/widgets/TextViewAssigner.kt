/*
 * Receives a TextView and stores it on the overlay, as titleView when fieldIndex is 0 and as
 * hintView for any other value.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.widget.TextView
import app.callbacks.OnTagClickListener

class TextViewAssigner(
    private val overlay: KeyboardHeightAdjustOverlay,
    private val fieldIndex: Int
) : OnTagClickListener {

    override fun invoke(o: Any?): Any? {
        val value = o as TextView
        when (this.fieldIndex) {
            0 -> overlay.titleView = value
            else -> overlay.hintView = value
        }
        return Unit
    }
}
