/*
 * Scroll listener for a horizontal row on the home screen that shows or hides the left and right
 * edge indicators from the current scroll offset. It does nothing once the binding is gone.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;
import android.widget.HorizontalScrollView;

import com.velriria.funaudio.cosyvoice.databinding.HomeBinding;

public final class ScrollIndicatorListener implements View.OnScrollChangeListener {
    public final HomeFragment fragment;
    public final HorizontalScrollView scrollView;

    public ScrollIndicatorListener(HomeFragment fragment, HorizontalScrollView scroll) {
        super();
        this.fragment = fragment;
        this.scrollView = scroll;
    }

    @Override
    public final void onScrollChange(View view, int newScrollX, int newScrollY, int oldScrollX, int oldScrollY) {
        HomeBinding binding = this.fragment.getBinding();
        if (binding == null) {
            return;
        }
        // Reads the view's current offset instead of the passed new value; a null view counts as
        // offset 0.
        int scrollX = view != null ? view.getScrollX() : 0;
        // The left indicator shows once the row is scrolled away from its start
        binding.leftIndicator.setVisibility(scrollX > 0 ? 0 : 8);
        HorizontalScrollView scroll = this.scrollView;
        View content = scroll.getChildAt(0);
        int maxScrollX;
        if (content != null) {
            int contentW = content.getWidth();
            int withStart = scroll.getPaddingStart() + contentW;
            // The largest offset is padding plus content width minus viewport width, for example 0
            // + 500 + 0 - 320 = 180. Content narrower than the viewport clamps it to 0.
            maxScrollX = scroll.getPaddingEnd() + withStart - scroll.getWidth();
            if (maxScrollX < 0) {
                maxScrollX = 0;
            }
        } else {
            maxScrollX = 0;
        }
        // The right indicator hides within one pixel of the end
        binding.rightIndicator.setVisibility(scrollX >= maxScrollX - 1 ? 8 : 0);
    }
}
