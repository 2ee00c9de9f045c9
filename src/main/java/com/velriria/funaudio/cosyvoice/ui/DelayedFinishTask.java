/*
 * Runs delayed work on one of two screens, chosen by mode: 0 refreshes the phone display on
 * account settings, and any other value finishes the input method setup screen.
 */
package com.velriria.funaudio.cosyvoice.ui;

public final class DelayedFinishTask implements Runnable{
    public final int mode;
    public final BaseActivity target;
    public DelayedFinishTask(BaseActivity baseActivity,int mode){
        this.mode=mode;
        this.target=baseActivity;
    }
    @Override
    public final void run(){
        // The mode must match the stored activity's type, or the cast throws ClassCastException.
        switch (this.mode){
            case 0:
                AccountSettingsActivity accountSettingsActivity=(AccountSettingsActivity)this.target;
                // The task runs after a delay, so the screen may already be closing; the update is
                // skipped then.
                if(!accountSettingsActivity.isFinishing()&&!accountSettingsActivity.isDestroyed()){
                    accountSettingsActivity.updatePhoneDisplay();
                }
                return;
            default:
                ((InputMethodSetupActivity)this.target).finish();
                return;
        }
    }
}
