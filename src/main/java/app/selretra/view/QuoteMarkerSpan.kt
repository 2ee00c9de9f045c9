/*
 * Reserves the same margin on first and later lines and fills the bar from each line's top to its
 * bottom, so consecutive lines join into one stripe.
 */
package app.selretra.view

import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.style.LeadingMarginSpan

/** A quote's bar at the start of its lines, [width] wide, in the quote's text colour; the text starts after twice that. */
class QuoteMarkerSpan(private val width: Int) : LeadingMarginSpan {
    /**
     * The margin is three bar widths: width 4 gives 12 px, with the bar taking the first 4.
     */
    override fun getLeadingMargin(first: Boolean): Int = width * 3

    override fun drawLeadingMargin(c: Canvas, p: Paint, x: Int, dir: Int, top: Int, baseline: Int, bottom: Int,
                                   text: CharSequence, start: Int, end: Int, first: Boolean, layout: Layout) {
        // The style is saved and restored because the same paint draws the text.
        val style = p.style
        p.style = Paint.Style.FILL
        // In right-to-left text x is the margin's right edge, so the bar extends leftward from it.
        val left = if (dir > 0) x else x - width
        c.drawRect(left.toFloat(), top.toFloat(), (left + width).toFloat(), bottom.toFloat(), p)
        p.style = style
    }
}
