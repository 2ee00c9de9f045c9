/*
 * Places the picture-in-picture timer view against the right edge of its parent once a layout pass
 * has given both their sizes, then makes it visible.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import android.view.View;
import android.view.ViewGroup;

import app.ui.HistoryDetailBinding;
import app.selretra.view.PipTimerView;

public final class RightAlignLayoutListener implements View.OnLayoutChangeListener {

    public final ViewGroup parent;
    public final HistoryDetailBinding host;
    public final float margin;

    public RightAlignLayoutListener(HistoryDetailBinding host, ViewGroup parent, float f) {
        this.host = host;
        this.parent = parent;
        this.margin = f;
    }

    /**
     * 首次布局后移除自身，把视图靠右放置（X 不小于 0）并设为完全可见。
     */
    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Removing itself first makes this a one-shot, so later layout passes leave the position
        // alone.
        view.removeOnLayoutChangeListener(this);

        HistoryDetailBinding b = this.host;
        PipTimerView pv = (PipTimerView) b.getPipView();
        ViewGroup parent = this.parent;

        // Example: a parent 1080 px wide, margin 32 and view 200 give X 848; a view wider than the
        // parent would give a negative X, which is clamped to 0.
        float rightX = parent.getWidth() - this.margin - ((PipTimerView) b.getPipView()).getWidth();
        pv.setX(rightX < 0.0f ? 0.0f : rightX);

        ((PipTimerView) b.getPipView()).setAlpha(1.0f);
    }
}
