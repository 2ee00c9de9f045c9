/*
 * Renders a span as a link in a fixed colour without underline; a tap passes the span's own text
 * to the owning adapter's rows listener.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Context
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.velriria.funaudio.cosyvoice.R

internal class LinkClickableSpan(
    private val host: SentenceAdapter,
    private val text: String,
    private val context: Context,
) : ClickableSpan() {
    override fun onClick(widget: View) {
        // Nothing happens when no listener is set.
        host.rowsListener?.invoke(text)
    }

    override fun updateDrawState(ds: TextPaint) {
        ds.color = context.getColor(R.color.color_0b5cff)
        ds.isUnderlineText = false
    }
}
