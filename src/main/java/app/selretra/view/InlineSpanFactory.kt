/*
 * Returns a new FontWeightSpan at weight 600 on every call, so each bold range gets its own span
 * object.
 */
package app.selretra.view

import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.SpanFactory

/** The summary's bold text: a heavier weight of the body font in place of Markwon's bold style. */
class InlineSpanFactory : SpanFactory {
    override fun getSpans(configuration: MarkwonConfiguration, props: RenderProps): Any = FontWeightSpan(WEIGHT)

    companion object {
        const val WEIGHT = 600
    }
}
