/*
 * Forces a line to a fixed height and draws a one-pixel rule across its vertical middle in a faded
 * copy of the paint colour.
 */
package widget

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Paint.FontMetricsInt
import android.text.style.LineBackgroundSpan
import android.text.style.LineHeightSpan

/** A line [height] pixels tall with a thin rule across its middle, between a summary and its translation. */
open class DividerSpan(val height: Int) : LineHeightSpan, LineBackgroundSpan {
    override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: FontMetricsInt) {
        fm.ascent = -height / 2
        fm.top = fm.ascent
        // Splitting the height this way keeps odd heights whole: 9 gives ascent -4 and descent 5,
        // nine pixels in all.
        fm.descent = height - height / 2
        fm.bottom = fm.descent
    }

    override fun drawBackground(c: Canvas, p: Paint, left: Int, right: Int, top: Int, baseline: Int, bottom: Int,
                                text: CharSequence, start: Int, end: Int, lineNumber: Int) {
        val color = p.color
        // The mask keeps the RGB bits and lowers alpha to at most 0x33.
        p.color = p.color and 0x33FFFFFF
        val middle = (top + bottom) / 2f
        c.drawRect(left.toFloat(), middle, right.toFloat(), middle + 1f, p)
        p.color = color
    }
}
