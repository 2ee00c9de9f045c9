package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/** Scrolls the summary so the line of a search match is in view, once the text is laid out. */
class MatchScrollRunnable(
    private val textView: TextView,
    private val range: IntRange,
    private val fragment: SelreTraSummaryFragment,
    private val scroll: ScrollView,
    private val content: LinearLayout,
) : Runnable {
    override fun run() {
        if (fragment.view == null) return
        val layout = textView.layout ?: return
        val line = layout.getLineForOffset(range.first.coerceIn(0, textView.text.length))
        val top = textView.top + layout.getLineTop(line)
        val bottom = textView.top + layout.getLineBottom(line)
        // The covered bottom (the content's padding) does not count as visible.
        val visibleBottom = scroll.scrollY + scroll.height - (content.paddingBottom - fragment.basePadding)
        if (top < scroll.scrollY || bottom > visibleBottom) scroll.smoothScrollTo(0, top)
    }
}
