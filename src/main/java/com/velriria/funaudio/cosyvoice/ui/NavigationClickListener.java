package com.velriria.funaudio.cosyvoice.ui;

import android.view.View;

/**
 * The target is cast per mode, so the mode must match the activity type passed in or the cast
 * throws ClassCastException.
 * (Build copy: only mode 0, About's back button; the other modes stay in the full file in src/pending.)
 */
public final class NavigationClickListener implements View.OnClickListener{
    public final int mode;
    public final BaseActivity2 target;
    public NavigationClickListener(BaseActivity2 baseActivity,int mode){
        this.mode=mode;
        this.target=baseActivity;
    }
    @Override
    public final void onClick(View v){
        switch (this.mode){
            case 0:
                final int zeroValue=AboutActivity.ZERO_VALUE;
                ((AboutActivity)this.target).finish();
                return;
        }
    }
}
