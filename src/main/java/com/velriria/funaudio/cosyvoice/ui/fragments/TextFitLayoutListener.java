/*
 * Layout-change listener that keeps a label's maximum width in step with the space left beside a
 * hint view in a weekly summary module.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;
import android.widget.TextView;

public final class TextFitLayoutListener implements View.OnLayoutChangeListener {
    public final WeeklySummaryModuleView owner;
    public final TextView label;
    public final TextView hint;

    public TextFitLayoutListener(WeeklySummaryModuleView owner, TextView label, TextView hint) {
        this.owner = owner;
        this.label = label;
        this.hint = hint;
    }

    // Caps the label width so the hint and the spacing beside it still fit.
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom,
            int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Width from the new right edge to the view's left; a non-positive value skips the update.
        int available = right - view.getLeft();
        if (available > 0) {
            WeeklySummaryModuleView module = this.owner;
            int unspecified = View.MeasureSpec.makeMeasureSpec(0, 0);
            TextView hint = this.hint;
            hint.measure(unspecified, unspecified);
            int gap = module.toPx(2);
            int hintStart = module.toPx(8) + gap;
            int hintEnd = hint.getMeasuredWidth() + hintStart;
            int reserved = module.toPx(8) + hintEnd;
            // Reserves 8 + 2 + 8 dp around the hint plus 16 dp more. For example, at 1 px per dp,
            // a width of 300 and a hint of 40 give 300 - (16 + 8 + 40 + 10) = 226, which is then
            // floored at 64 dp.
            int maxW = available - (module.toPx(16) + reserved);
            int minW = module.toPx(64);
            if (maxW < minW) {
                maxW = minW;
            }
            TextView label = this.label;
            // Sets the width only when it changed, since setMaxWidth requests a new layout.
            if (label.getMaxWidth() != maxW) {
                label.setMaxWidth(maxW);
            }
        }
    }
}
