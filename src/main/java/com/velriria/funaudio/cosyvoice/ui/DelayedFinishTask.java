package com.velriria.funaudio.cosyvoice.ui;

/**
 * Mode 0 updates the phone display, any other value finishes the setup screen; the target must
 * match the mode.
 * (Build copy: mode 0, the account settings screen, is not in the build; the full file is in src/pending.)
 */
public final class DelayedFinishTask implements Runnable{
    public final int mode;
    public final BaseActivity2 target;
    public DelayedFinishTask(BaseActivity2 baseActivity,int mode){
        this.mode=mode;
        this.target=baseActivity;
    }
    @Override
    public final void run(){
        switch (this.mode){
            default:
                ((InputMethodSetupActivity)this.target).finish();
                return;
        }
    }
}
