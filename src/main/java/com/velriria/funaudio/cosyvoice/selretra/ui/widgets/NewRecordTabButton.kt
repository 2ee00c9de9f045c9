/*
 * The tab's text is rebuilt on every call from the state and a second count. applyState stores the
 * state before formatting, so the text always matches it, while updateDuration alone serves ticks
 * with the state unchanged.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.velriria.funaudio.cosyvoice.R
import timeutil.TimeFormatter

/** The main screen's record tab: its label, or the recorded time while a memo records or pauses. */
class NewRecordTabButton(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {
    enum class State { IDLE, RECORDING, PAUSED }

    var state = State.IDLE
        private set

    fun applyState(state: State, timeMs: Long) {
        this.state = state
        // Milliseconds are cut to whole seconds and then scaled back, so 61,999 ms is shown as
        // 61,000 ms.
        updateDuration(timeMs / 1000)
    }

    /** Shows [seconds] as the recorded time unless no memo is recording. */
    fun updateDuration(seconds: Long) {
        text = when (state) {
            State.IDLE -> context.getString(R.string.tab_new_record)
            State.RECORDING -> TimeFormatter.format(seconds * 1000)
            State.PAUSED -> context.getString(R.string.new_record_state_paused) + " " + TimeFormatter.format(seconds * 1000)
        }
    }
}
