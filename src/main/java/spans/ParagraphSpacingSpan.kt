/*
 * Adds the spacing to the ascent and top of every line inside the span that follows a newline,
 * which pushes that line down.
 */
package spans

import android.graphics.Paint.FontMetricsInt
import android.text.Spanned
import android.text.style.LineHeightSpan

/** A gap of [spacing] pixels above each paragraph after the first, in the summary's editor. */
class ParagraphSpacingSpan(private val spacing: Int) : LineHeightSpan {
    override fun chooseHeight(text: CharSequence, start: Int, end: Int, spanstartv: Int, lineHeight: Int, fm: FontMetricsInt) {
        // The span's first line is skipped even when a newline precedes it.
        if (start > (text as Spanned).getSpanStart(this) && text[start - 1] == '\n') {
            fm.ascent -= spacing
            fm.top -= spacing
        }
    }
}
