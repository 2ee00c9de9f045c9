/*
 * Ends every rendered block that has a following sibling with one extra newline carrying a
 * LastLineSpacingSpan sized by spanStyle, which adds space between blocks. The last block among
 * its siblings gets nothing, so no gap trails the text.
 */
package app.selretra.view

import io.noties.markwon.BlockHandlerDef
import io.noties.markwon.MarkwonVisitor
import io.noties.markwon.SpannableBuilder
import io.noties.markwon.core.spans.LastLineSpacingSpan
import org.commonmark.node.Node

class LineBreakVisitor(spanStyle: Int) : BlockHandlerDef() {
    val spanStyle: Int

    init {
        this.spanStyle = spanStyle
    }

    override fun blockEnd(visitor: MarkwonVisitor, node: Node) {
        if (visitor.hasNext(node)) {
            // ensureNewLine runs first, so the extra '\n' forms an empty line of its own and the
            // span covers just that one character.
            visitor.ensureNewLine()
            val start = visitor.length()
            val spannable = visitor.builder()
            spannable.append('\n')
            SpannableBuilder.setSpans(spannable, LastLineSpacingSpan(this.spanStyle), start, visitor.length())
        }
    }
}
