package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.selretra.AnnotationData
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Focus of a marker row's text: the focused row becomes the sheet's focused input and is marked in
 * the cursor colour (time and bullet) and raised; a row left empty hides its text again.
 */
class RecordingMarkerFocusListener(
    private val fragment: RecordingMarkerSheetFragment,
    private val marker: AnnotationData,
    private val textHint: Int,
    private val bulletView: ImageView,
    private val cursorColor: Int,
    private val timeLabel: TextView,
    private val rowContainer: LinearLayout,
    private val density: Float,
    private val textSecondary: Int,
    private val textPrimary: Int,
) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View, hasFocus: Boolean) {
        val editText = v as EditText
        Logger.d("RecordingMarkerSheet", "focus: id=${marker.annotationId} hasFocus=$hasFocus")
        if (hasFocus) {
            fragment.focusedEditText = editText
        } else if (fragment.focusedEditText === editText) {
            fragment.focusedEditText = null
        }
        editText.setHintTextColor(textHint)
        editText.setTextColor(if (hasFocus) textPrimary else textSecondary)
        timeLabel.setTextColor(if (hasFocus) cursorColor else textPrimary)
        bulletView.setColorFilter(if (hasFocus) cursorColor else textSecondary)
        rowContainer.elevation = if (hasFocus) 2f * density else 0f
        if (!hasFocus && editText.text.isNullOrEmpty()) editText.visibility = View.GONE
    }
}
