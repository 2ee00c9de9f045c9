/*
 * Renders a block quote by visiting its children, then laying size, colour, QuoteMarkerSpan and,
 * for nested quotes, a leading margin over all the text they produced. nestingDepth is one counter
 * shared by every quote the renderer visits, so each visit must undo its own increment.
 */
package app.selretra.view

import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import kotlin.jvm.internal.Ref
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.SpannableBuilder
import org.commonmark.node.BlockQuote

class StyledTextVisitor(nestingDepth: Ref.IntRef, textSize: Int, textColor: Int, markerColor: Int, leadingMargin: Int) : MarkwonVisitor.NodeVisitor<BlockQuote> {
    val nestingDepth: Ref.IntRef
    val textSize: Int
    val textColor: Int
    val markerColor: Int
    val leadingMargin: Int

    init {
        this.nestingDepth = nestingDepth
        this.textSize = textSize
        this.textColor = textColor
        this.markerColor = markerColor
        this.leadingMargin = leadingMargin
    }

    override fun visit(visitor: MarkwonVisitor, node: BlockQuote) {
        val quote = node as BlockQuote
        visitor.ensureNewLine()
        val start = visitor.length()
        val ref = this.nestingDepth
        ref.element = ref.element + 1
        visitor.visitChildren(quote)
        // 当前引用块所在的嵌套层数（含自身）
        val depth = ref.element
        ref.element = ref.element - 1

        val end = visitor.length()
        val spannable = visitor.builder()
        SpannableBuilder.setSpans(spannable, AbsoluteSizeSpan(this.textSize), start, end)
        SpannableBuilder.setSpans(spannable, ForegroundColorSpan(this.textColor), start, end)
        // The spans of an outer quote also cover the text of quotes nested in it, so nested text
        // carries both sets.
        SpannableBuilder.setSpans(spannable, QuoteMarkerSpan(this.markerColor), start, end)
        if (depth > 1) {
            SpannableBuilder.setSpans(spannable, LeadingMarginSpan.Standard(this.leadingMargin), start, end)
        }
        // blockEnd hands control to the block handler, which MarkdownThemePlugin sets to
        // LineBreakVisitor.
        visitor.blockEnd(quote)
    }
}
