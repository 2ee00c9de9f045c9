/*
 * Markwon's editor calls handleMarkdownSpan for each rendered span of the class markdownSpanType
 * names. A fresh LastLineSpacingSpan is laid over the same range in the editable, so edited text
 * keeps the rendered spacing.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.text.Editable
import android.text.Spanned
import io.noties.markwon.core.spans.LastLineSpacingSpan
import io.noties.markwon.editor.AbstractEditHandler
import io.noties.markwon.editor.PersistedSpans
import widget.DividerSpan

/** The summary editor's spacing, [spacing] pixels under the text the rendered span covers: kind 0 a divider's, 1 a tight list item's. */
class SpacingEditHandler(private val spacing: Int, private val kind: Int) : AbstractEditHandler<Any>() {
    override fun configurePersistedSpans(builder: PersistedSpans.Builder) {
    }

    override fun handleMarkdownSpan(persistedSpans: PersistedSpans, editable: Editable, input: String, span: Any,
                                    spanStart: Int, spanTextLength: Int) {
        // The range is cut at the editable's end, and an empty range gets no span. For example,
        // start 10 and length 5 in 12 characters cover 10 to 12.
        val end = (spanStart + spanTextLength).coerceAtMost(editable.length)
        if (spanStart < end) editable.setSpan(LastLineSpacingSpan(spacing), spanStart, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun markdownSpanType(): Class<Any> = (if (kind == 0) DividerSpan::class.java else LastLineSpacingSpan::class.java) as Class<Any>
}
