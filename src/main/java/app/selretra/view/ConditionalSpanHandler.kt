/*
 * For each paragraph node, returns a LastLineSpacingSpan carrying spanArg only when CoreProps
 * marks the paragraph as inside a tight list. Otherwise it returns null, so the paragraph gets no
 * span.
 */
package app.selretra.view

import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.SpanFactory
import io.noties.markwon.core.CoreProps
import io.noties.markwon.core.spans.LastLineSpacingSpan

class ConditionalSpanHandler(spanArg: Int) : SpanFactory {
    val spanArg: Int

    init {
        this.spanArg = spanArg
    }

    override fun getSpans(configuration: MarkwonConfiguration, props: RenderProps): Any? {
        if (CoreProps.PARAGRAPH_IS_IN_TIGHT_LIST.get(props, false)) {
            return LastLineSpacingSpan(spanArg)
        }
        return null
    }
}
