/*
 * Sets the height of each line the span covers to a fixed pixel value by editing its font metrics
 * in place. Mode ADJUST_LINE only raises short lines and splits the added space above and below.
 * Any other mode scales descent and sets ascent so that descent minus ascent equals lineHeight
 * exactly.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.graphics.Paint
import android.text.style.LineHeightSpan

class CustomLineHeightSpan(
    private val lineHeight: Int,
    private val mode: Int
) : LineHeightSpan {

    companion object {
        const val ADJUST_LINE = 0
    }

    override fun chooseHeight(
        text: CharSequence,
        start: Int,
        end: Int,
        spanTop: Int,
        spanBottom: Int,
        fm: Paint.FontMetricsInt
    ) {
        when (mode) {
            ADJUST_LINE -> adjustLine(fm)
            else -> adjustText(fm)
        }
    }

    /** 增大行高：在上下方向均匀分配额外空间，使文字居中 */
    private fun adjustLine(fm: Paint.FontMetricsInt) {
        val natural = fm.descent - fm.ascent
        if (natural <= 0 || natural >= lineHeight) return
        val extra = lineHeight - natural
        // Integer halving puts an odd spare pixel below: with ascent -20, descent 5 and lineHeight
        // 30, extra is 5, so the top grows by 2 and the bottom by 3.
        val extraTop = extra / 2
        val extraBottom = extra - extraTop
        fm.ascent -= extraTop
        fm.top -= extraTop
        fm.descent += extraBottom
        fm.bottom += extraBottom
    }

    /** 固定行高：按比例缩放 descent，使 descent - ascent 恰好等于 lineHeight */
    private fun adjustText(fm: Paint.FontMetricsInt) {
        val natural = fm.descent - fm.ascent
        if (natural <= 0) return
        val ratio = lineHeight.toFloat() / natural
        // Example: ascent -20, descent 5 and lineHeight 50 give a ratio of 2, so descent becomes
        // 10 and ascent becomes -40; top and bottom are not changed.
        fm.descent = Math.round(fm.descent * ratio)
        fm.ascent = fm.descent - lineHeight
    }
}
