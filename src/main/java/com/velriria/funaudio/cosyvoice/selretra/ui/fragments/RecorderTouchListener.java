/*
 * Blocks touches on a row while its swipe layout is open: every event is consumed, so the view's
 * own touch handling does not run, and lifting the finger closes the layout; when closed, events
 * pass through untouched.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.MotionEvent;
import android.view.View;

import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout;

public final class RecorderTouchListener implements View.OnTouchListener {
    public final SwipeRevealLayout swipeLayout;

    public RecorderTouchListener(SwipeRevealLayout swipeRevealLayout) {
        this.swipeLayout = swipeRevealLayout;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        SwipeRevealLayout swipeRevealLayout = this.swipeLayout;
        if (!swipeRevealLayout.isOpen()) {
            return false;
        }
        // 1 is MotionEvent.ACTION_UP
        if (motionEvent.getActionMasked() == 1) {
            SwipeRevealLayout.closeIfOpen(swipeRevealLayout);
        }
        return true;
    }
}
