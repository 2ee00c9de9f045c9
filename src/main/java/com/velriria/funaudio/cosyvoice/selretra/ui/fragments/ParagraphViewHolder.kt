/*
 * Holds one row of the original text list, with an editor for the sentence text and a label for
 * its translation. bind takes the editor text from the adapter's cache of edits or from the
 * sentence. bindText then sets each view and runs an AnnotationSpanApplier over it, mode 0 for the
 * editor and 1 for the label. setEditing switches the editor between typing and read-only
 * selection and attaches the shared EditTextWatcher only while editing. bindText detaches that
 * watcher around programmatic text changes.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.text.Spannable
import android.text.method.ArrowKeyMovementMethod
import android.text.method.TextKeyListener
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.SelreTraTextSelectionSupport.MenuMode
import recycler.RecyclerViewHolder
import app.selretra.view.TextSelectionSupport

class ParagraphViewHolder(
    val owner: OriginalTextAdapter,
    root: LinearLayout,
    val contentLayout: LinearLayout,
    val indicator: View,
    val titleView: TextView,
    subtitleAvatar: View,
    val subtitleView: TextView,
    val editor: EditText,
    val labelView: TextView,
    val textScale: Float
) : RecyclerViewHolder(root) {
    /**
     * Null until the first setEditing call, so that call always applies the mode it gets.
     */
    var editing: Boolean? = null
    val textWatcher = EditTextWatcher(0, this, owner)

    /**
     * The editor starts with selection callback mode 1 and the label with mode 2; leaving edit
     * mode replaces the editor's callback with mode 0.
     */
    init {
        bindSelectionMenu(
            editor,
            SelectionCallback(
                this,
                owner,
                1
            )
        )
        bindSelectionMenu(
            labelView,
            SelectionCallback(
                this,
                owner,
                2
            )
        )
    }

    fun setEditing(isEditMode: Boolean) {
        val position = currentPosition()
        if (editing != isEditMode) {
            editing = isEditMode
            val input = editor
            if (isEditMode) {
                input.keyListener = TextKeyListener.getInstance()
                input.setTextIsSelectable(false)
                input.setOnTouchListener(null)
                input.setOnLongClickListener(null)
                input.movementMethod = ArrowKeyMovementMethod.getInstance()
                input.isFocusable = true
                input.isFocusableInTouchMode = true
                input.isCursorVisible = true
                input.isClickable = false
                // Setting the text again with BufferType.EDITABLE gives the editor an editable
                // buffer after it was shown as spannable.
                input.setText(input.text, TextView.BufferType.EDITABLE)
            } else {
                input.keyListener = null
                input.setTextIsSelectable(false)
                input.isFocusable = false
                input.isFocusableInTouchMode = false
                input.isCursorVisible = false
                input.isClickable = true
                bindSelectionMenu(
                    input,
                    SelectionCallback(this, owner, 0)
                )
            }
            val listener = textWatcher
            // Removing first and adding only in edit mode keeps the watcher attached at most once.
            input.removeTextChangedListener(listener)
            if (isEditMode) {
                input.addTextChangedListener(listener)
            }
        }
        // The translation is built only to decide the label's visibility; its content is set by
        // bind.
        val showTranslation = !isEditMode && position != -1
        val translationText = if (showTranslation) {
            val safeFragment = owner.fragment
            val sentence = safeFragment.sentences.getOrNull(position)
            if (sentence != null && safeFragment.hasTranslation(sentence)) {
                sentence.translation?.let { safeFragment.buildStyledText(it) }
            } else {
                null
            }
        } else {
            null
        }
        labelView.visibility = if (translationText != null) View.VISIBLE else View.GONE
    }

    fun bindSelectionMenu(
        target: TextView,
        callback: ValueCallback2
    ) {
        TextSelectionSupport.install(
            view = target,
            menuMode = MenuMode.COPY_SELECT_ALL_AND_PARAGRAPH,
            selectionTextProvider = SelectionTextProvider(0, target),
            copyFeedbackCallback = MarkerCallback(1, owner),
            annotationColorResolver = callback
        )
    }

    fun bindText(
        target: TextView,
        content: CharSequence?,
        callback: (Spannable) -> Unit
    ) {
        if (content == null) {
            target.visibility = View.GONE
            return
        }
        target.visibility = View.VISIBLE
        // The editor is reset whenever the adapter has selection enabled, even with identical
        // text; otherwise a view whose spannable text already matches keeps it and only has its
        // spans redone.
        val isEditExit = target == editor && owner.selectionEnabled
        val current = target.text
        if (isEditExit || current !is Spannable || current.toString() != content.toString()) {
            // Keep the watcher from reporting the programmatic text change as an edit.
            val modifyingEditText = target == editor && owner.selectionEnabled
            val listener = textWatcher
            if (modifyingEditText) {
                editor.removeTextChangedListener(listener)
            }
            target.setText(content, TextView.BufferType.SPANNABLE)
            if (modifyingEditText) {
                editor.addTextChangedListener(listener)
            }
        }
        // The callback runs on every bind that shows content, so highlights refresh even when the
        // text was kept.
        val spannable = target.text as? Spannable
        if (spannable != null) {
            callback.invoke(spannable)
        }
    }

    fun bind(delegate: SelreTraOriginalFragment) {
        val position = currentPosition()
        if (position == -1) {
            return
        }
        val safeOwner = owner
        // A cached edit takes priority over the sentence, so typed text survives the row being
        // rebound.
        val cached = safeOwner.layoutCache.get(position)
        val textContent = cached ?: run {
            val sentence = delegate.sentences.getOrNull(position)
            // The editor is hidden when there is no sentence, or in translation-only mode when the
            // sentence has a translation, which then shows only in the label.
            if (sentence == null || delegate.translationMode == SelreTraOriginalFragment.TranslationMode.TRANSLATION_ONLY && delegate.hasTranslation(sentence)) {
                null
            } else {
                val text = delegate.buildStyledText(sentence.sourceText)
                if (delegate.editMode) {
                    // In edit mode each segment gets a SentenceIndex span with its bounds clamped
                    // into the text; a segment 10..50 on 40 characters becomes 10..40.
                    sentence.sentenceTimings.forEachIndexed { index, segment ->
                        text.setSpan(
                            SentenceIndex(index),
                            segment.rangeInRow.start.coerceIn(
                                0,
                                text.length
                            ),
                            segment.rangeInRow.end.coerceIn(
                                0,
                                text.length
                            ),
                            android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
                text
            }
        }
        bindText(
            editor,
            textContent,
            AnnotationSpanApplier(
                delegate,
                position,
                0
            )
        )
        // The label is hidden when the sentence has no translation or its translation is null.
        val translationText = delegate.sentences.getOrNull(position)?.let { sentence ->
            if (!delegate.hasTranslation(sentence)) {
                null
            } else {
                sentence.translation?.let { translation ->
                    delegate.buildStyledText(translation)
                }
            }
        }
        bindText(
            labelView,
            translationText,
            AnnotationSpanApplier(
                delegate,
                position,
                1
            )
        )
    }
}
