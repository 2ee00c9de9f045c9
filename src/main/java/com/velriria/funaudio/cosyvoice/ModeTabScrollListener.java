/*
 * Animator update listener that moves the tab switcher's scroller horizontally to each animated
 * value, but only while the switcher's scrollPending flag is set.
 */
package com.velriria.funaudio.cosyvoice;

import android.animation.ValueAnimator;

public final class ModeTabScrollListener implements ValueAnimator.AnimatorUpdateListener {
    public final ModeTabSwitcherView tabSwitcher;

    public ModeTabScrollListener(ModeTabSwitcherView modeTabSwitcherView) {
        this.tabSwitcher = modeTabSwitcherView;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        if (this.tabSwitcher.scrollPending) {
            // The animated value is cast to Integer, so the animator must produce int values; the
            // y position stays 0.
            this.tabSwitcher.scroller.scrollTo(((Integer) valueAnimator.getAnimatedValue()).intValue(), 0);
        }
    }
}
