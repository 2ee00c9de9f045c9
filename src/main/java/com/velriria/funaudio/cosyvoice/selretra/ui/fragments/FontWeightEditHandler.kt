/*
 * Plugs into Markwon's editor to style bold text while the markdown is being typed. Persisted
 * FontWeightSpan instances are reused across edits. For each bold span that Markwon reports, the
 * handler finds the delimited text again in the raw input and applies the span there.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.text.Editable
import android.text.Spanned
import app.selretra.view.FontWeightSpan
import app.selretra.view.InlineSpanFactory
import io.noties.markwon.editor.AbstractEditHandler
import io.noties.markwon.editor.MarkwonEditorUtils
import io.noties.markwon.editor.PersistedSpans

/** The summary editor's bold: the "**text**" (or "__text__") in the markdown drawn in the summary's bold weight. */
class FontWeightEditHandler : AbstractEditHandler<FontWeightSpan>() {
    override fun configurePersistedSpans(builder: PersistedSpans.Builder) {
        builder.persistSpan(FontWeightSpan::class.java) { FontWeightSpan(InlineSpanFactory.WEIGHT) }
    }

    override fun handleMarkdownSpan(persistedSpans: PersistedSpans, editable: Editable, input: String, span: FontWeightSpan,
                                    spanStart: Int, spanTextLength: Int) {
        // Returns without styling when no "**" or "__" pair is found from spanStart.
        val match = MarkwonEditorUtils.findDelimited(input, spanStart, "**", "__") ?: return
        editable.setSpan(persistedSpans.get(FontWeightSpan::class.java), match.start(), match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    override fun markdownSpanType(): Class<FontWeightSpan> = FontWeightSpan::class.java
}
