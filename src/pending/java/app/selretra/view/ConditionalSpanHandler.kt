package app.selretra.view

import markdown.RenderProps
import markdown.SpanFactory
import markdowncore.PropKeys
import markdownspan.SpacingSpan
import render.HistoryDetailBinding

class ConditionalSpanHandler(spanArg: Int) : SpanFactory {
    val spanArg: Int

    init {
        this.spanArg = spanArg
    }

    /**
     * Adds a spacing span only when the render props have the spacing flag set to true; a missing
     * or false flag yields no span.
     */
    override fun process(visitor: HistoryDetailBinding, state: RenderProps): Any? {
        val key = PropKeys.spacingFlag
        if (state.values.get(key) == true) {
            return SpacingSpan(spanArg)
        }
        return null
    }
}
