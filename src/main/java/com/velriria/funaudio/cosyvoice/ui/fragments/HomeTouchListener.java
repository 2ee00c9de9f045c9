/*
 * When a touch gesture ends or is cancelled, this posts a DelayedRunnable to the view's message
 * queue, built from the fragment, this position and the fixed value 8. It never consumes the
 * event.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.MotionEvent;
import android.view.View;

import runnable.DelayedRunnable;

public final class HomeTouchListener implements View.OnTouchListener {
    public final HomeFragment fragment;
    public final int position;

    public HomeTouchListener(HomeFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // ACTION_UP or ACTION_CANCEL
        if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
            view.post(new DelayedRunnable(this.fragment, this.position, 8));
        }
        // Returning false leaves the event unconsumed, so the view's own press and click handling
        // still runs.
        return false;
    }
}
