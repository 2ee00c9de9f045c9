/*
 * Forwards each click to the stored ActionCallback, calling invoke exactly once whatever the mode.
 * The clicked view is not passed on.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.View;

import action.ActionCallback;

public final class ActionClickListener implements View.OnClickListener {
    public final int mode;
    public final ActionCallback callback;

    public ActionClickListener(ActionCallback callback, int mode) {
        this.mode = mode;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        if (this.mode != 0) {
            this.callback.invoke();
        } else {
            this.callback.invoke();
        }
    }
}
