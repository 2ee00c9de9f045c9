/*
 * The dot keeps its activated state and its background colour in step by setting both only in
 * setActive.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.velriria.funaudio.cosyvoice.R

/** The recording dot: red while the microphone records, grey otherwise. */
class RecordIndicator(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    init {
        // It starts inactive, so the off colour shows before any state arrives.
        setActive(false)
    }

    fun setActive(active: Boolean) {
        isActivated = active
        setBackgroundColor(context.getColor(if (active) R.color.new_record_indicator_on else R.color.new_record_indicator_off))
    }
}
