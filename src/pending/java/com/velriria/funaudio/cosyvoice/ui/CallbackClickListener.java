/*
 * Runs an ActionCallback's load when the view is clicked and discards whatever load returns.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.view.View;

import callback.ActionCallback;

public final class CallbackClickListener implements View.OnClickListener{
    public final int mode;
    public final ActionCallback callback;
    public CallbackClickListener(ActionCallback actionCallback,int mode){
        this.mode=mode;
        this.callback=actionCallback;
    }
    @Override
    public final void onClick(View view){
        switch (this.mode){
            case 0:
                // Mode 0 calls load without a null check, so it needs a non-null callback; other
                // modes skip the call when the callback is null.
                this.callback.load();
                return;
            default:
                ActionCallback actionCallback=this.callback;
                if(actionCallback!=null){
                    actionCallback.load();
                    return;
                }
                return;
        }
    }
}
