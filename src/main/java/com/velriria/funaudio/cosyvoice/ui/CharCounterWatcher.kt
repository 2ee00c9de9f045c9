/*
 * Keeps a counter label in step with an edit field by writing its length after each change. The
 * before-change and on-change callbacks do nothing.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.widget.EditText
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.ui.fragments.TagStarmapView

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
            // Both branches write the same text. The cast only checks that callback has the type
            // that mode expects, and throws ClassCastException otherwise.
            0 -> {
                (callback as AttentionListActivity)
                counter.text = "$n/100"
            }
            else -> {
                (callback as TagStarmapView)
                counter.text = "$n/100"
            }
        }
    }

    private fun ignoreChangeOne(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    private fun ignoreChangeTwo(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    private fun ignoreChangeThree(s: CharSequence?, start: Int, before: Int, count: Int) {}

    private fun ignoreChangeFour(s: CharSequence?, start: Int, before: Int, count: Int) {}
}
