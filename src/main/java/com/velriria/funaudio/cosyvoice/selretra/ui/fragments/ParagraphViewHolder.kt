package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.text.Spannable
import android.text.method.ArrowKeyMovementMethod
import android.text.method.TextKeyListener
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import app.selretra.view.TextSelectionSupport
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.SelreTraTextSelectionSupport.MenuMode
import callbacks.ValueCallback2
import recycler.RecyclerViewHolder

/**
 * Build copy: a transcript row's text, editable in edit mode, a tap on it seeks the player, a long
 * press opens its copy menu, its search hits highlighted, the translation label under it; the other
 * highlight spans are in the whole file in src/pending.
 */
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
    var editing: Boolean? = null
    val textWatcher = EditTextWatcher(0, this, owner)

    init {
        bindSelectionMenu(
            editor,
            SelectionCallback(
                this,
                owner,
                1
            )
        )
    }

    fun setEditing(isEditMode: Boolean) {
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
                input.setText(input.text, TextView.BufferType.EDITABLE)
            } else {
                input.keyListener = null
                input.setTextIsSelectable(false)
                input.isFocusable = false
                input.isFocusableInTouchMode = false
                input.isCursorVisible = false
                input.isClickable = true
                // Leaving edit mode restores the tap to seek, cleared on entry.
                bindSelectionMenu(
                    input,
                    SelectionCallback(this, owner, 0)
                )
            }
            val listener = textWatcher
            input.removeTextChangedListener(listener)
            if (isEditMode) {
                input.addTextChangedListener(listener)
            }
        }
        // The label shows only when translated text exists for a bound position outside edit mode.
        val position = currentPosition()
        val sentence = owner.fragment.sentences.getOrNull(position)
        labelView.visibility = if (!isEditMode && sentence != null && owner.fragment.hasTranslation(sentence)) View.VISIBLE else View.GONE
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

    fun bindText(target: TextView, content: CharSequence?) {
        if (content == null) {
            target.visibility = View.GONE
            return
        }
        target.visibility = View.VISIBLE
        val isEditExit = target == editor && owner.selectionEnabled
        val current = target.text
        if (isEditExit || current !is Spannable || current.toString() != content.toString()) {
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
    }

    fun bind(delegate: SelreTraOriginalFragment) {
        val position = currentPosition()
        if (position == -1) {
            return
        }
        val cached = owner.layoutCache.get(position)
        val textContent = cached ?: run {
            val sentence = delegate.sentences.getOrNull(position)
            // When only the translation should show and one exists, the editor gets null and is
            // hidden.
            if (sentence == null || delegate.translationMode == SelreTraOriginalFragment.TranslationMode.TRANSLATION_ONLY && delegate.hasTranslation(sentence)) return@run null
            val text = delegate.buildStyledText(sentence.sourceText)
            if (delegate.editMode) {
                sentence.sentenceTimings.forEachIndexed { index, segment ->
                    text.setSpan(
                        SentenceIndex(index),
                        segment.rangeInRow.start.coerceIn(0, text.length),
                        segment.rangeInRow.end.coerceIn(0, text.length),
                        android.text.Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    )
                }
            }
            text
        }
        bindText(editor, textContent)
        // Highlight spans are reapplied on every bind, so the search hits stay current.
        (editor.text as? Spannable)?.let { spannable ->
            delegate.clearHighlightSpans(spannable)
            if (delegate.searchQuery.isNotEmpty()) delegate.applySearchHighlights(spannable, position)
        }
        val translationText = delegate.sentences.getOrNull(position)?.let { sentence ->
            if (!delegate.hasTranslation(sentence)) null else sentence.translation?.let { delegate.buildStyledText(it) }
        }
        bindText(labelView, translationText)
    }
}
