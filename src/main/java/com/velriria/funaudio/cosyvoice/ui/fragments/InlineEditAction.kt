/*
 * When invoked as a function, switches one tag row from display to inline editing. It closes the
 * swiped row, swaps the visible views and fills the field with the current content. It also writes
 * a length counter against 100 into removeView, moves the cursor to the end and requests the soft
 * keyboard.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.TagDetailItem
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout

class InlineEditAction(
    private val root: TagStarmapView,
    private val summary: TagDetailItem,
    private val tagView: SwipeRevealLayout,
    private val displayView: View,
    private val editView: View,
    private val editText: EditText,
    private val removeView: TextView
) : () -> Unit {
    override fun invoke() {
        SwipeRevealLayout.closeIfOpen(tagView)
        displayView.visibility = View.GONE
        editView.visibility = View.VISIBLE
        editText.setText(summary.content)
        removeView.text = "${summary.content.length}/100"
        editText.requestFocus()
        // Putting the selection at the text length places the caret after the last character.
        editText.setSelection(editText.text.length)
        val imm = root.context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        Logger.i(
            "TagStarmapModuleView",
            "enter inline edit summaryId=${summary.summaryId} length=${summary.content.length}"
        )
    }
}
