/*
 * Click handler for sheets: kind 0 dismisses the marker sheet, and any other kind closes the
 * target swipe layout if it is open and otherwise does nothing. The clicked view itself is
 * ignored.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.View;

import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout;

public final class SheetClickListener implements View.OnClickListener {

    public final Object target;

    public final int kind;

    public SheetClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                ((SelreTraMarkerSheetFragment) this.target).dismissSheet();
                return;
            default:
                // The target must be a SwipeRevealLayout for these kinds.
                SwipeRevealLayout swipeRevealLayout = (SwipeRevealLayout) this.target;
                if (swipeRevealLayout.isOpen()) {
                    SwipeRevealLayout.closeIfOpen(swipeRevealLayout);
                    break;
                }
                break;
        }
    }
}
