package com.velriria.funaudio.cosyvoice.globalvoice

import android.content.Context
import android.view.inputmethod.ExtractedTextRequest
import app.support.InputMethodUtils
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService

/**
 * A global voice write through this app's keyboard, when it is the input method of the session's
 * field: the words go in through the keyboard's commit and are read back through its connection.
 */
class GlobalVoiceImeTarget(
    @JvmField val ime: FunAudioInputMethodService,
    @JvmField val originalText: String,
) {
    @JvmField
    val transaction = GlobalVoiceWriteTransaction()
    /** The field's whole text once the words are in. */
    @JvmField
    var expectedText: String? = null

    /** The field's whole text, as the keyboard's connection reads it. */
    fun fieldText(): String? =
        ime.currentInputConnection?.getExtractedText(ExtractedTextRequest(), 0)?.text?.toString()

    /** Commits [text] at the caret (over a selection) through the keyboard; false without a connection. */
    fun commit(text: String): Boolean {
        val field = ime.currentInputConnection?.getExtractedText(ExtractedTextRequest(), 0) ?: return false
        val current = field.text.toString()
        val start = minOf(field.selectionStart, field.selectionEnd).coerceIn(0, current.length)
        val end = maxOf(field.selectionStart, field.selectionEnd).coerceIn(start, current.length)
        expectedText = current.substring(0, start) + text + current.substring(end)
        transaction.state = GlobalVoiceWriteTransaction.State.SENT
        ime.inputSession.commitText(text)
        return true
    }

    /** Puts the field's text back as it was when the session started. */
    fun restore() {
        val ic = ime.currentInputConnection ?: return
        val length = fieldText()?.length ?: return
        ic.beginBatchEdit()
        ic.setSelection(0, length)
        ic.commitText(originalText, 1)
        ic.endBatchEdit()
    }

    companion object {
        /**
         * The write through this app's keyboard when it is the field's input method (the default
         * one, with input started on the field's app), else null.
         */
        @JvmStatic
        fun of(context: Context, target: GlobalVoiceTarget): GlobalVoiceImeTarget? {
            val ime = FunAudioInputMethodService.instance ?: return null
            if (!InputMethodUtils.isDefaultInputMethod(context) || !ime.inputSession.isActive ||
                ime.currentInputConnection == null || ime.currentInputEditorInfo?.packageName != target.packageName
            ) return null
            return GlobalVoiceImeTarget(ime, target.originalText)
        }
    }
}
