package com.velriria.funaudio.cosyvoice.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView

/**
 * Counter for both the attention editor and the star map view; mode only selects which type
 * callback is cast to.
 * (Build copy: only mode 0, the attention editor; the star map's mode stays in the full file in
 * src/pending.)
 */
class CharCounterWatcher(
    private val callback: KeyEvent.Callback,
    private val counter: TextView,
    private val editText: EditText,
    private val mode: Int
) : TextWatcher {
    override fun afterTextChanged(s: Editable?) {
        // Show the current length against the 100-character limit.
        val n = editText.text.length
        when (mode) {
            0 -> {
                (callback as AttentionListActivity)
                counter.text = "$n/100"
            }
        }
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
