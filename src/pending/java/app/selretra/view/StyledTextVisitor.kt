package app.selretra.view

import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.text.style.LeadingMarginSpan
import kotlin.jvm.internal.Ref
import markdown.NodeVisitor
import markdown.SpanBuilder
import markdownnode.BlockQuote
import markdownnode.Node
import render.HistoryDetailBinding

class StyledTextVisitor(nestingDepth: Ref.IntRef, textSize: Int, textColor: Int, markerColor: Int, leadingMargin: Int) : NodeVisitor {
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

    /**
     * Depth is raised before the children are visited, so a nested quote sees its own level. It is
     * read back before being lowered, so the value includes this quote.
     */
    override fun visit(visitor: HistoryDetailBinding, node: Node) {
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
        val spannable = visitor.builder as SpanBuilder
        // Flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge is not pulled into the
        // quote styling.
        spannable.setSpan(AbsoluteSizeSpan(this.textSize), start, end, 33)
        spannable.setSpan(ForegroundColorSpan(this.textColor), start, end, 33)
        spannable.setSpan(QuoteMarkerSpan(this.markerColor), start, end, 33)
        // Only nested quotes get the extra leading margin; a top-level quote keeps the marker
        // alone.
        if (depth > 1) {
            spannable.setSpan(LeadingMarginSpan.Standard(this.leadingMargin), start, end, 33)
        }
        visitor.blockEnd(quote)
    }
}
