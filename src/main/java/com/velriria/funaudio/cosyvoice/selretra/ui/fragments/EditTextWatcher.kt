package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.selretra.AnnotationData

/**
 * Build copy: kind 0, the memo detail's transcript rows, and kind 2, the marker sheet's text fields,
 * are joined; kind 1 (the todo list) stays in the whole file in src/pending.
 */
class EditTextWatcher(
    val kind: Int,
    val target: Any,
    val owner: Any
) : android.text.TextWatcher {
    override fun afterTextChanged(s: android.text.Editable?) {
        if (kind == 0) {
            val adapter = owner as OriginalTextAdapter
            if (s != null) {
                val position = (target as ParagraphViewHolder).currentPosition()
                adapter.layoutCache.put(position, s)
            }
            adapter.fragment.dirty = true
            return
        }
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
