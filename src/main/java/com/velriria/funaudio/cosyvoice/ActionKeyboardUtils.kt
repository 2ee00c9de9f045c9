/*
 * Turns an editor's imeOptions into the enter key's action, label and enabled state. Callers
 * resolve the action first and then pass it to getLabelRes and isEnabled.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.view.inputmethod.EditorInfo

/**
 * The editor's action as the enter key shows and runs it.
 */
object ActionKeyboardUtils {

    /** The action of an editor's options; a field that asks for no enter action gets a plain enter. */
    @JvmStatic
    fun resolveEditorAction(context: Context, imeOptions: Int): Int =
        if (imeOptions and EditorInfo.IME_FLAG_NO_ENTER_ACTION != 0) EditorInfo.IME_ACTION_UNSPECIFIED
        else imeOptions and EditorInfo.IME_MASK_ACTION

    /** The enter key's label for an editor action. */
    @JvmStatic
    fun getLabelRes(editorAction: Int): Int = when (editorAction) {
        // An action without its own label falls to the plain enter label. This includes
        // UNSPECIFIED, which a field with IME_FLAG_NO_ENTER_ACTION resolves to, and an options
        // value of 0.
        EditorInfo.IME_ACTION_GO -> R.string.return_key_go
        EditorInfo.IME_ACTION_SEARCH -> R.string.return_key_search
        EditorInfo.IME_ACTION_SEND -> R.string.return_key_send
        EditorInfo.IME_ACTION_NEXT -> R.string.return_key_next
        EditorInfo.IME_ACTION_DONE -> R.string.return_key_done
        EditorInfo.IME_ACTION_PREVIOUS -> R.string.return_key_previous
        else -> R.string.return_key_enter
    }

    /** Go, search and send act on the field's text: on a field known to be empty the key rests. */
    @JvmStatic
    fun isEnabled(editorAction: Int, hasDocumentText: Boolean?): Boolean = when (editorAction) {
        // hasDocumentText null means unknown and keeps the key enabled; only an explicit false
        // disables go, search and send. Examples: SEND with false is disabled, SEND with null is
        // enabled, and DONE with false is enabled.
        EditorInfo.IME_ACTION_GO, EditorInfo.IME_ACTION_SEARCH, EditorInfo.IME_ACTION_SEND -> hasDocumentText != false
        else -> true
    }
}
