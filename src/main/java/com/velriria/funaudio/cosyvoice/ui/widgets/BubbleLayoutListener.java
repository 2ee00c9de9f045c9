/*
 * Watches the floating panel container's layout and, after a resize, checks whether the bubble's
 * content still fits inside the usable area. It reads the panel's enabled flag, bubbleView,
 * padding and usableRect, has the panel compute the usable bounds, and has it snap the bubble's
 * content origin. When the snapped point differs, it logs the move and posts a deferred action to
 * the panel. The bubble is never moved inside the callback itself.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;

import com.velriria.funaudio.cosyvoice.DeferredAction2;
import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * Mode 0 re-snaps the floating bubble after the container resizes; other modes update the voice
 * panel symbol anchor.
 * (Build copy: mode 0; the voice panel's symbol anchor stays in the whole file in src/pending/java.)
 */
public final class BubbleLayoutListener implements View.OnLayoutChangeListener {
    public final int mode;
    public final FrameLayout container;

    public BubbleLayoutListener(FrameLayout frameLayout, int i) {
        this.mode = i;
        this.container = frameLayout;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.mode) {
            case 0:
                // Mode 0 expects the constructor's FrameLayout to be a FloatingPanelContainer; any
                // other container throws ClassCastException here.
                FloatingPanelContainer floatingBubblePanel = (FloatingPanelContainer) this.container;
                if (floatingBubblePanel.enabled) {
                    View bubbleView = floatingBubblePanel.bubbleView;
                    // Goes on only while the bubble exists and is VISIBLE (0); a hidden or gone
                    // bubble is left where it is.
                    if ((bubbleView == null || bubbleView.getVisibility() != 0) ? false : true) {
                        int i = bottom - top;
                        int i2 = oldBottom - oldTop;
                        int i3 = right - left;
                        int i4 = oldRight - oldLeft;
                        // Only a change in size counts. A pure move, such as 0,0,1080,1920 to
                        // 0,100,1080,2020, keeps both differences equal and is ignored.
                        if (i != i2 || i3 != i4) {
                            View view = floatingBubblePanel.bubbleView;
                            if (view != null) {
                                int width = view.getWidth();
                                int i5 = floatingBubblePanel.padding;
                                int i6 = i5 * 2;
                                int height = floatingBubblePanel.bubbleView.getHeight();
                                // Content size leaves out padding on both sides: a 160 px wide
                                // bubble with padding 20 gives 120. A bubble not yet measured
                                // gives a size of zero or less and stops here.
                                int i7 = width - i6;
                                int i8 = height - i6;
                                if (i7 > 0 && i8 > 0) {
                                    Rect rect = floatingBubblePanel.usableRect;
                                    floatingBubblePanel.computeUsableRect(rect);
                                    if (rect.width() > 0 && rect.height() > 0) {
                                        // Snapping works on the content origin, the view's left
                                        // and top moved inward by padding, which has to match the
                                        // usable rect just filled in place.
                                        int left2 = floatingBubblePanel.bubbleView.getLeft() + i5;
                                        int top2 = floatingBubblePanel.bubbleView.getTop() + i5;
                                        int[] snapped = floatingBubblePanel.snapToUsable(left2, top2);
                                        int i9 = snapped[0];
                                        if (i9 != left2 || snapped[1] != top2) {
                                            Logger.INSTANCE.i("FloatingPanelContainer", "bubbleEntryCorrect: from=" + left2 + "," + top2 + " to=" + i9 + "," + snapped[1] + " cause=container_resize usable=" + rect.toShortString());
                                            // Posting DeferredAction2 with code 4 puts the
                                            // correction on a later turn of the UI thread instead
                                            // of running it inside this layout callback.
                                            floatingBubblePanel.post(new DeferredAction2(4, floatingBubblePanel));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            default:
                break;
        }
    }
}
