/*
 * One handler covers two Markwon editor cases by kind. Kind 0 reuses a persisted CodeSpan built
 * from the theme given as style. Kind 1 copies each rendered heading's level and size onto its
 * whole markdown line, and adds spacing under it from the margin array given as style.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.text.Editable
import android.text.Spanned
import io.noties.markwon.core.MarkwonTheme
import io.noties.markwon.core.spans.CodeSpan
import io.noties.markwon.core.spans.LastLineSpacingSpan
import io.noties.markwon.editor.AbstractEditHandler
import io.noties.markwon.editor.MarkwonEditorUtils
import io.noties.markwon.editor.PersistedSpans
import widget.HeadingSpan

/**
 * The summary editor's styled markdown. Kind 0: inline code ("`code`") in the theme's code style;
 * kind 1: a heading line in its heading size, with the space after it of levels 1 to 3 ([style] their margins).
 */
class StyleEditHandler(private val kind: Int, private val style: Any) : AbstractEditHandler<Any>() {
    override fun configurePersistedSpans(builder: PersistedSpans.Builder) {
        if (kind == 0) builder.persistSpan(CodeSpan::class.java) { CodeSpan(style as MarkwonTheme) }
    }

    override fun handleMarkdownSpan(persistedSpans: PersistedSpans, editable: Editable, input: String, span: Any,
                                    spanStart: Int, spanTextLength: Int) {
        when (kind) {
            0 -> {
                // When no backtick pair is found from spanStart, nothing is set.
                val match = MarkwonEditorUtils.findDelimited(input, spanStart, "`") ?: return
                editable.setSpan(persistedSpans.get(CodeSpan::class.java), match.start(), match.end(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            else -> {
                // The heading's line in the markdown: from its "#" marks to the line's end.
                val heading = span as HeadingSpan
                // lastIndexOf gives -1 on the first line, so start becomes 0, and the end is the
                // next newline or the input's end. For example, "a\n## B" with spanStart 2 gives
                // the range 2 to 6.
                val start = input.lastIndexOf('\n', spanStart - 1) + 1
                val end = input.indexOf('\n', spanStart).let { if (it < 0) input.length else it }
                editable.setSpan(HeadingSpan(heading.level, heading.textSize), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                val margins = style as IntArray
                // Level 2 reads margins[1], and levels beyond the array get no spacing.
                if (heading.level <= margins.size) {
                    editable.setSpan(LastLineSpacingSpan(margins[heading.level - 1]), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
        }
    }

    override fun markdownSpanType(): Class<Any> = (if (kind == 0) CodeSpan::class.java else HeadingSpan::class.java) as Class<Any>
}
