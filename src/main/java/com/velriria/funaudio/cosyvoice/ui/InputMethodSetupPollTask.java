/*
 * Both modes act on state that the setup activity owns: its polling flag, its handler and
 * stopPolling. The polling instance re-posts the same task object every 200 ms, which is about
 * five checks a second. Once the input method is enabled, it stops polling and then rechecks
 * permission state. A separate instance in any other mode acts as the timeout.
 */
package com.velriria.funaudio.cosyvoice.ui;

import app.support.InputMethodUtils;

import com.velriria.funaudio.cosyvoice.tools.Logger;

// Mode 0 polls until the input method is enabled; any other mode stops polling on timeout.
public final class InputMethodSetupPollTask implements Runnable{
    public final int mode;
    public final InputMethodSetupActivity activity;
    public InputMethodSetupPollTask(InputMethodSetupActivity activity, int mode){
        this.mode=mode;
        this.activity=activity;
    }
    @Override
    public final void run(){
        InputMethodSetupActivity inputMethodSetupActivity=this.activity;
        switch (this.mode){
            case 0:
                // When the flag is false the task neither checks nor re-posts, so the repeating
                // chain ends here.
                if(inputMethodSetupActivity.polling){
                    if(InputMethodUtils.isInputMethodEnabled(inputMethodSetupActivity)){
                        Logger.INSTANCE.i("InputMethodSetupActivity","polling detected ime enabled");
                        inputMethodSetupActivity.stopPolling();
                        inputMethodSetupActivity.handlePermissionState();
                    }else{
                        inputMethodSetupActivity.handler.postDelayed(this,200);
                    }
                }
                break;
            default:
                Logger.INSTANCE.i("InputMethodSetupActivity","polling timeout, stop");
                inputMethodSetupActivity.stopPolling();
                break;
        }
    }
}
