package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.selretra.AnnotationData

/**
 * Build copy: only kind 2, the marker sheet's text fields, is joined; kinds 0 and 1 (the memo
 * detail's transcript and todo lists) stay in the whole file in src/pending.
 */
class EditTextWatcher(
    val kind: Int,
    val target: Any,
    val owner: Any
) : android.text.TextWatcher {
    override fun afterTextChanged(s: android.text.Editable?) {
        val sheet = target as RecordingMarkerSheetFragment
        val marker = owner as AnnotationData
        sheet.prefillTexts[marker.annotationId] = s?.toString().orEmpty()
        sheet.refreshConfirmState()
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }
}
