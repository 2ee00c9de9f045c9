/*
 * Returning null from filter lets Android accept each inserted span as typed, so no input is ever
 * rewritten, trimmed or rejected.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.text.InputFilter
import android.text.Spanned

/**
 * The style name's filter: every character is kept, emoji included, and nothing is cut at the
 * limit (the counter beside the field shows a name that is too long).
 */
class EmojiAllowedInputFilter : InputFilter {
    override fun filter(source: CharSequence?, start: Int, end: Int, dest: Spanned?, dstart: Int, dend: Int): CharSequence? = null
}
