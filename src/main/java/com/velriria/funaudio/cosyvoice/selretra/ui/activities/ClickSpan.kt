package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

/**
 * Clickable span with two behaviours selected by [kind]:
 * 0 passes [extra] (the clicked text) to the result listener of the [SentenceAdapter] in [target].
 * (Build copy: only kind 0; the privacy-policy links are in the full file in src/pending.)
 */
class ClickSpan(
    val kind: Int,
    val target: Any,
    val extra: Any
) : ClickableSpan() {

    override fun onClick(widget: View) {
        when (kind) {
            0 -> {
                (target as SentenceAdapter).rowsListener?.invoke(extra as String)
            }
        }
    }

    override fun updateDrawState(ds: TextPaint) {
        // kind 0 skips super, so the text keeps its own colour and gets no link underline.
    }
}
