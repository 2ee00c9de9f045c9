/*
 * ViewGroup that lays out visible children left to right and wraps to a new row when the next
 * child would overflow the padded width, with 6 dp gaps between items and rows. onMeasure and
 * onLayout walk the children with the same wrap rule, so the layout pass relies on the sizes
 * measured just before it.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public final class WrapLayout extends ViewGroup {
    public final int horizontalSpacing;
    public final int verticalSpacing;

    public WrapLayout(Context context) {
        super(context);
        float spacingDp = 6;
        // Scales 6 dp by the density and truncates, so a density of 2.75 gives 16 px.
        this.horizontalSpacing = (int) (getResources().getDisplayMetrics().density * spacingDp);
        this.verticalSpacing = (int) (spacingDp * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int count = getChildCount();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        for (int index = 0; index < count; ++index) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // The x > 0 check keeps a child wider than the row on the current row instead of
            // wrapping before it, so it overflows rather than leaving an empty row.
            if (x > 0 && x + childWidth > width - getPaddingLeft() - getPaddingRight()) {
                y += rowHeight + verticalSpacing;
                x = 0;
                rowHeight = 0;
            }
            // The spacing added here sits before the next child, so the next wrap test counts it.
            x += childWidth + horizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
        // The wrap test subtracts padding as onLayout does, so the two passes wrap at the same
        // points.
        int measuredHeight = getPaddingTop() + y + rowHeight + getPaddingBottom();
        // Height adds each finished row and its gap, then the last row. For example, rows of 40
        // and 30 px with 16 px spacing give 40 + 16 + 30 = 86, plus padding.
        setMeasuredDimension(width, measuredHeight);
    }

    @Override
    public final void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int count = getChildCount();
        for (int index = 0; index < count; ++index) {
            View child = getChildAt(index);
            if (child.getVisibility() == View.GONE) {
                continue;
            }
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + childWidth > getPaddingLeft() + width) {
                x = getPaddingLeft();
                y += rowHeight + verticalSpacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + childWidth, y + childHeight);
            x += childWidth + horizontalSpacing;
            rowHeight = Math.max(rowHeight, childHeight);
        }
    }
}
