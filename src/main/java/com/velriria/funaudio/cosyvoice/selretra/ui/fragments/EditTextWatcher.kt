package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import com.velriria.funaudio.cosyvoice.selretra.AnnotationData

class EditTextWatcher(
    val kind: Int,
    val target: Any,
    val owner: Any
) : android.text.TextWatcher {
    override fun afterTextChanged(s: android.text.Editable?) {
        when (kind) {
            0 -> {
                val adapter = owner as OriginalTextAdapter
                if (s != null) {
                    val position = (target as ParagraphViewHolder).currentPosition()
                    // The Editable itself is stored under the holder's position; bind reads this
                    // cache before the sentence text.
                    adapter.layoutCache.put(position, s)
                }
                // Dirty is set even when s is null.
                adapter.fragment.dirty = true
            }
            1 -> {
                val holder = target as MarkerViewHolder
                val adapterPosition = holder.currentPosition()
                // A position of -1 ends the handler without recording the edit.
                if (adapterPosition == -1) {
                    return
                }
                val fragment = owner as SelreTraTodoFragment
                val todo = fragment.todos.getOrNull(adapterPosition) ?: return
                val newText = s?.toString().orEmpty()
                if (todo.name == newText) {
                    return
                }
                val wasDraft = todo.name.trim().isEmpty()
                val isNowDraft = newText.trim().isEmpty()
                val hadVisibleContent = fragment.hasFocusedContent()
                todo.name = newText
                todo.updatedAtMs = System.currentTimeMillis()
                if (todo.todoType == 0) {
                    todo.todoType = 1
                }
                // A new item whose text stays empty does not count as a change.
                if (!(todo.isDraft && wasDraft && isNowDraft)) {
                    fragment.dirty = true
                }
                fragment.updateFooterVisibility()
                if (fragment.hasFocusedContent() != hadVisibleContent) {
                    fragment.refreshDetailState()
                }
            }
            else -> {
                val sheet = target as RecordingMarkerSheetFragment
                val marker = owner as AnnotationData
                // Keyed by annotationId; a null Editable stores an empty string.
                sheet.prefillTexts[marker.annotationId] = s?.toString().orEmpty()
                sheet.refreshConfirmState()
            }
        }
    }

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) {
    }

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) {
    }
}
