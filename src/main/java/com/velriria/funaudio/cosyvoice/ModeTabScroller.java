/*
 * Horizontal scroll view for the mode tabs that snaps its scroll position to a multiple of the
 * switcher's maxTabWidth when a finger is released or the touch is cancelled. Flings are ignored
 * through an empty fling override.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

public final class ModeTabScroller extends HorizontalScrollView {
    public final ModeTabSwitcherView tabSwitcher;

    public ModeTabScroller(ModeTabSwitcherView modeTabSwitcherView, Context context) {
        super(context);
        this.tabSwitcher = modeTabSwitcherView;
    }

    @Override // android.widget.HorizontalScrollView, android.view.View
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = super.onTouchEvent(motionEvent);
        int actionMasked = motionEvent.getActionMasked();
        // On release or cancel, snap to the nearest tab boundary
        if ((actionMasked == 1 || actionMasked == 3) && this.tabSwitcher.maxTabWidth > 0) {
            int maxScroll = this.tabSwitcher.maxScrollX();
            ModeTabScroller scroller = this.tabSwitcher.scroller;
            // When the content fits (maxScroll <= 0), the view returns to x 0.
            if (maxScroll <= 0) {
                if (scroller.getScrollX() != 0) {
                    scroller.smoothScrollTo(0, 0);
                }
            } else {
                int lastIndex = Math.max(0, this.tabSwitcher.tabs.size() - 3);
                // Example: width 100, 6 tabs, scrollX 290, maxScroll 280: round(2.9) is 3, which
                // is within lastIndex 3, giving 300, which is capped to 280.
                int snapX = Math.min(Math.max(0, Math.min(Math.round((float) scroller.getScrollX() / this.tabSwitcher.maxTabWidth), lastIndex)) * this.tabSwitcher.maxTabWidth, maxScroll);
                if (snapX != scroller.getScrollX()) {
                    scroller.smoothScrollTo(snapX, 0);
                }
            }
        }
        return handled;
    }

    /**
     * Empty override: the fling velocity is discarded, so a swipe never keeps scrolling after
     * release.
     */
    @Override // android.widget.HorizontalScrollView
    public final void fling(int i) {
    }
}
