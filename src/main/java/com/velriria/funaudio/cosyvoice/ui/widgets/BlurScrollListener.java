/*
 * Forwards every scroll change the view tree reports to the blurred fade view, which recomputes
 * its fade through updateFade.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.ViewTreeObserver;

public final class BlurScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    public final BlurredBottomFadeView view;

    public BlurScrollListener(BlurredBottomFadeView view) {
        this.view = view;
    }

    @Override
    public final void onScrollChanged() {
        view.updateFade();
    }
}
