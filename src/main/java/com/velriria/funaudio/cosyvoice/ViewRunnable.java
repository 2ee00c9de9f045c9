/*
 * Deferred view work for a ShortcutBar, chosen by action: 0 refreshes the bar and 1 applies
 * compact mode. Any other value shades the title text with a horizontal linear gradient.
 */
package com.velriria.funaudio.cosyvoice;

import android.graphics.LinearGradient;
import android.graphics.Shader;

import androidx.core.content.ContextCompat;

// 按 action 刷新 ShortcutBar、应用紧凑模式或给标题文字加渐隐着色。
public final class ViewRunnable implements Runnable {
    public final int action;
    public final ShortcutBar bar;

    public ViewRunnable(ShortcutBar bar, int action) {
        this.action = action;
        this.bar = bar;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                bar.refresh();
                break;
            case 1:
                bar.applyCompactMode();
                break;
            default:
                if (bar.titleView != null) {
                    float width = bar.titleView.getWidth();
                    // A title that has not been laid out has width 0, so there is no span for the
                    // gradient and the step is skipped.
                    if (width <= 0) {
                        break;
                    }
                    int base = bar.titleView.getTextColors().getDefaultColor();
                    int endColor = ContextCompat.getColor(bar.getContext(), R.color.shortcut_title_fade);
                    // The text keeps its default color up to 55% of the width, then blends to the
                    // fade color at the right edge; CLAMP holds the end colors outside the span.
                    // Example: a width of 200 px stays solid up to 110 px.
                    bar.titleView.getPaint().setShader(new LinearGradient(0, 0, width, 0,
                            new int[]{base, base, endColor}, new float[]{0f, 0.55f, 1f}, Shader.TileMode.CLAMP));
                    bar.titleView.invalidate();
                }
                break;
        }
    }
}
