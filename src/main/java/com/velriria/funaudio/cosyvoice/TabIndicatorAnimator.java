/*
 * Interpolates the tab indicator's width and horizontal translation between fixed start and end
 * values on each animator frame, and writes the result back to ModeTabSwitcherView.
 */
package com.velriria.funaudio.cosyvoice;

import android.animation.ValueAnimator;

/**
 * 指示器动画更新器 —— 更新指示器宽度和水平位置。
 *
 * @see ModeTabSwitcherView#setSelectedTab(int)
 * @see ModeTabSwitcherView#updateIndicator(boolean)
 */
public final class TabIndicatorAnimator implements ValueAnimator.AnimatorUpdateListener {
    public final ModeTabSwitcherView view;
    public final int startWidth;
    public final int endWidth;
    public final float startOffset;
    public final float endOffset;

    public TabIndicatorAnimator(ModeTabSwitcherView view, int startWidth, int endWidth, float startOffset, float endOffset) {
        this.view = view;
        this.startWidth = startWidth;
        this.endWidth = endWidth;
        this.startOffset = startOffset;
        this.endOffset = endOffset;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator anim) {
        ModeTabSwitcherView view = this.view;
        // The animated value is a Float because updateIndicator builds the animator with
        // ofFloat(0f, 1f).
        float frac = ((Float) anim.getAnimatedValue()).floatValue();
        // Width is rounded to whole pixels, so 40 to 60 at a fraction of 0.5 gives 50, while x
        // stays fractional.
        int w = Math.round(startWidth + (endWidth - startWidth) * frac);
        float x = startOffset + (endOffset - startOffset) * frac;
        view.setIndicator(w, x);
        // Storing the drawn width lets the next animation in updateIndicator start from here if
        // this one is cancelled midway.
        view.indicatorWidth = w;
    }
}
