/*
 * Applies a FontWeightSpan during editing. Method a registers FontWeightSpan with a ReviewItem.
 * Method c scans the input from spanStart, calls O3.b_2.j at the first character of each run of
 * '*' or '_', and sets a span from match.b to match.c for the first non-null result. When nothing
 * matches, the editable is left unchanged.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.text.Editable
import app.selretra.view.FontWeightSpan

class BoldMarkdownPlugin : l4.a_2 {
    override fun a(builder: h4.e_2) {
        builder.a(FontWeightSpan::class.java, ReviewItem())
    }

    override fun b(target: B0.e_2) {}
    override fun c(spans: n.d_2, editable: Editable, input: String, span: Any, spanStart: Int, spanLength: Int) {
        val boldSpan = span as FontWeightSpan
        // prev ensures that only the first character of a run of equal characters starts a lookup.
        // For example, "***" is tried at its first star only.
        var prev: Char = '\u0000'
        val asterisk = "**"[0]
        val underscore = "__"[0]
        val length = input.length
        var match: G2.c_2? = null
        var index = spanStart
        // 查找第一个 ** 或 __ 包围的区间
        while (index < length) {
            val ch = input[index]
            if (ch != prev) {
                val delimiter = if (ch == asterisk) "**" else if (ch == underscore) "__" else null
                if (delimiter != null) {
                    match = O3.b_2.j(index, length, 2, input, delimiter)
                    if (match != null) break
                }
                prev = ch
            }
            index++
        }
        if (match != null) {
            // Flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE, so text typed at either edge of the
            // range does not join the span.
            editable.setSpan(spans.i(FontWeightSpan::class.java), match.b, match.c, 33)
        }
    }
}
