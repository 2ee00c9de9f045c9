/*
 * A layout listener on the shortcut bar. It stores the bar's widths, keeps the function button's
 * start margin 16dp past the chips' right edge, and recomputes compact mode.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class ShortcutBarLayoutListener implements View.OnLayoutChangeListener {
    public final ShortcutBar bar;
    public final float density;

    public ShortcutBarLayoutListener(ShortcutBar bar, float density) {
        this.bar = bar;
        this.density = density;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom,
                               int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Records both widths on every layout pass. The anchor width is 0 when there is no anchor.
        int root = right - left;
        int panel = bar.anchorView != null ? bar.anchorView.getWidth() : 0;
        bar.layoutWidth = root;
        bar.anchorWidth = panel;
        if (bar.iconView != null && bar.anchorView != null) {
            // The icon sits 16dp right of the anchor; at density 2 that is the anchor's right edge
            // plus 32px. Layout params are reset only when the margin changes, which avoids a
            // relayout loop.
            int startMargin = Math.round(16.0F * density);
            int currentStartMargin = bar.anchorView.getRight() + startMargin;
            // The cast fails unless the icon carries FrameLayout params, as ShortcutBar gives it.
            ViewGroup.MarginLayoutParams params = (FrameLayout.LayoutParams) bar.iconView.getLayoutParams();
            if (params != null && params.getMarginStart() != currentStartMargin) {
                params.setMarginStart(currentStartMargin);
                bar.iconView.setLayoutParams(params);
            }
        }
        // 居中后的内容右缘与右侧保留 96dp 不冲突时才进入紧凑模式
        boolean compact = root > 0 && !(density <= 0) &&
                (root + panel) / 2f <= root - 96.0F * density;
        // Applies compact mode only on a change, and posts it rather than calling it inside the
        // layout pass.
        if (compact != bar.compactMode) {
            // The field is set now so the next pass compares against it; only the posted runnable
            // runs later.
            bar.compactMode = compact;
            v.post(new ViewRunnable(bar, 1));
        }
    }
}
