/*
 * Handles raw touches on the candidate panel's backspace key. A press notifies the keyboard
 * container's backspace callback once and posts the panel's repeat task on the panel's main
 * handler after 400 ms. Release or cancel removes that pending task and performs a click.
 */
package com.velriria.funaudio.cosyvoice;

import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardContainerView;

import callbacks.ActivityListener;
import callbacks.ContainerCallback;
import common.StateRunnable;

/** 候补面板退格键：按下时通知容器并延时启动连删，抬起或取消时停止。 */
public final class BackspaceTouchListener implements View.OnTouchListener {
    public final CandidateExpandPanel owner;

    public BackspaceTouchListener(CandidateExpandPanel owner) {
        this.owner = owner;
    }

    @Override public final boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        Handler handler = owner.mainHandler;
        StateRunnable repeatTask = owner.backspaceRepeatTask;
        // Any action other than down, up or cancel returns false, so the event is left unconsumed.
        if (action != MotionEvent.ACTION_DOWN) {
            if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL) {
                return false;
            }
            handler.removeCallbacks(repeatTask);
            v.performClick();
            return true;
        }
        ActivityListener listener = owner.listener;
        if (listener != null) {
            // The listener's target is cast to KeyboardContainerView. A missing listener or
            // callback skips only the press notification, and the repeat task is still posted.
            ContainerCallback callback = ((KeyboardContainerView) listener.target).backspaceCallback;
            if (callback != null) {
                callback.onPress();
            }
        }
        handler.postDelayed(repeatTask, 400L);
        return true;
    }
}
