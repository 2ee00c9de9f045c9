package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputDemoFragment

/**
 * One watcher class covers several fields. actionId fixes the target type, and a mismatched target
 * throws ClassCastException on the cast.
 * (Build copy: actions 0-7, for screens not in the build, are left out; the full file is in src/pending.)
 */
class InputTextWatcher(
    val actionId: Int,
    val target: Any
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = when (actionId) {
        else -> Unit
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        when (actionId) {
            else -> {
                val e = target as VoiceInputDemoFragment
                // Blankness is checked on the input field itself, so whitespace-only text counts
                // as empty.
                val isEmpty = (e._binding!!.inputField as EditText).text.isNullOrBlank()
                (e._binding!!.demoLayout as LinearLayout).visibility = if (isEmpty) android.view.View.GONE else android.view.View.VISIBLE
                (e._binding!!.hintView as TextView).visibility = if (isEmpty) android.view.View.VISIBLE else android.view.View.GONE
                e.updateSubmitState()
            }
        }
    }
}
