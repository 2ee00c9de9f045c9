/*
 * Sets the paint's text size for both measuring and drawing, so line layout matches the larger
 * glyphs as drawn.
 */
package widget

import android.text.TextPaint
import android.text.style.MetricAffectingSpan

/** A summary heading of [level], drawn and measured at [textSize] pixels. */
open class HeadingSpan(val level: Int, val textSize: Int) : MetricAffectingSpan() {
    override fun updateMeasureState(paint: TextPaint) {
        paint.textSize = textSize.toFloat()
    }

    override fun updateDrawState(paint: TextPaint) {
        paint.textSize = textSize.toFloat()
    }
}
