/*
 * Forwards each global layout pass of the view tree to the blurred fade view, which recomputes its
 * fade through updateFade.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.ViewTreeObserver;

public final class BlurLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final BlurredBottomFadeView view;

    public BlurLayoutListener(BlurredBottomFadeView view) {
        this.view = view;
    }

    @Override
    public final void onGlobalLayout() {
        view.updateFade();
    }
}
