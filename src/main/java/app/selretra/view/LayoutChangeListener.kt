/*
 * Maps a heading's level to a text size in pixels taken from the given array.
 */
package app.selretra.view

import io.noties.markwon.MarkwonConfiguration
import io.noties.markwon.RenderProps
import io.noties.markwon.SpanFactory
import io.noties.markwon.core.CoreProps
import widget.HeadingSpan

/** The summary's headings: each level in its own text size (levels 4 to 6 in the body's). */
class LayoutChangeListener(private val sizes: IntArray) : SpanFactory {
    override fun getSpans(configuration: MarkwonConfiguration, props: RenderProps): Any {
        val level = CoreProps.HEADING_LEVEL.require(props)
        // The level is clamped into the array: with four sizes, level 1 takes sizes[0] and level 6
        // takes sizes[3]. An empty array throws.
        return HeadingSpan(level, sizes[(level - 1).coerceIn(0, sizes.size - 1)])
    }
}
