/*
 * Scrolls a summary ScrollView so that a chosen range of characters in a TextView becomes visible.
 * It keeps a 20 dp margin and leaves room for the fragment's bottom inset. The range is mapped to
 * line tops and bottoms through the TextView's Layout, shifted by the view's top into its parent's
 * coordinates, and compared with the visible window of the scroll.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.text.Layout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.math.MathUtils;

import kotlin.ranges.IntRange;

public final class ScrollToSelectionTask implements Runnable {
    public final TextView textView;
    public final IntRange range;
    public final SelreTraSummaryFragment summaryFragment;
    public final ScrollView scrollView;
    public final LinearLayout container;

    public ScrollToSelectionTask(TextView textView, IntRange range, SelreTraSummaryFragment summaryFragment, ScrollView scrollView, LinearLayout container) {
        this.textView = textView;
        this.range = range;
        this.summaryFragment = summaryFragment;
        this.scrollView = scrollView;
        this.container = container;
    }

    @Override
    public final void run() {
        TextView textView = this.textView;
        Layout layout = textView.getLayout();
        // The Layout is null before the TextView has been laid out, and then the task does
        // nothing.
        if (layout != null) {
            IntRange textRange = this.range;
            int start = MathUtils.clamp(textRange.getFirst(), 0, textView.getText().length());
            // Both ends are clamped to the text length, and the inclusive last index becomes an
            // exclusive end. For example, range 5..9 on 7 characters gives start 5 and end 7.
            int end = MathUtils.clamp(textRange.getLast() + 1, 0, textView.getText().length());
            int lineForOffset = layout.getLineForOffset(start);
            int lineForOffset2 = layout.getLineForOffset(end);
            int lineTop = layout.getLineTop(lineForOffset);
            // Converts the line top to parent coordinates. For example, line top 40 in a view at
            // top 300 gives 340.
            int top = textView.getTop() + lineTop;
            int lineBottom = layout.getLineBottom(lineForOffset2);
            int bottom = textView.getTop() + lineBottom;
            SelreTraSummaryFragment selreTraSummaryFragment = this.summaryFragment;
            // This is 20 dp in pixels, truncated. At density 2.75 it becomes 55.
            int margin = (int) (20 * selreTraSummaryFragment.getResources().getDisplayMetrics().density);
            ScrollView scrollView = this.scrollView;
            int visibleTop = scrollView.getScrollY() + margin;
            int scrollY = scrollView.getScrollY();
            // For example, with scrollY 1000, height 1600, inset 100 and margin 55, the visible
            // window runs from 1055 to 2445. A window that is empty or inverted causes no scroll.
            int visibleBottom = scrollView.getHeight() + scrollY - selreTraSummaryFragment.getBottomInset() - margin;
            // Scroll only when the selected lines are outside the visible area
            if (visibleBottom > visibleTop && (top < visibleTop || bottom > visibleBottom)) {
                int maxScroll = this.container.getHeight() - scrollView.getHeight();
                int clampedMax = maxScroll < 0 ? 0 : maxScroll;
                // When the range is above the window, the first line lands one margin below the
                // top. Otherwise the last line lands one margin above the inset. For example, with
                // bottom 2600 the target is 2600 + 55 + 100 - 1600 = 1155, clamped to between 0
                // and the container height minus the viewport height, never below 0.
                scrollView.smoothScrollTo(0, MathUtils.clamp(top < visibleTop ? top - margin : bottom + margin + selreTraSummaryFragment.getBottomInset() - scrollView.getHeight(), 0, clampedMax));
                return;
            }
        }
    }
}
