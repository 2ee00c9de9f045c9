package app.selretra.view

import android.taobao.windvane.extra.uc.c_2
import markdown.SpanBuilder
import markdownnode.Node
import render.HistoryDetailBinding

class LineBreakVisitor(spanStyle: Int) : c_2() {
    val spanStyle: Int

    init {
        this.spanStyle = spanStyle
    }

    /**
     * Adds a spaced newline only between blocks; the last node has no next sibling, so no trailing
     * gap is added after it.
     */
    override fun a(visitor: HistoryDetailBinding, node: Node) {
        if (node.next != null) {
            visitor.ensureNewLine()
            val start = visitor.length()
            val spannable = visitor.builder as SpanBuilder
            spannable.append('\n')
            spannable.setSpan(BlockSpacingSpan(this.spanStyle), start, visitor.length(), 33)
        }
    }
}
