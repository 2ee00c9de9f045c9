/*
 * Click handler for GlobalVoiceInputActivity. Action 0 closes the activity, and any other code
 * starts a new flow with a null argument.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.view.View;

import java.util.concurrent.atomic.AtomicLong;

public final class GlobalVoiceClickListener implements View.OnClickListener {
    public final int action;
    public final GlobalVoiceInputActivity activity;

    public GlobalVoiceClickListener(GlobalVoiceInputActivity globalVoiceInputActivity, int action) {
        this.action = action;
        this.activity = globalVoiceInputActivity;
    }

    @Override
    public final void onClick(View view) {
        GlobalVoiceInputActivity globalVoiceInputActivity = this.activity;
        switch (this.action) {
            case 0:
                AtomicLong atomicLong = GlobalVoiceInputActivity.nextFlowId;
                globalVoiceInputActivity.finish();
                return;
            default:
                AtomicLong atomicLong2 = GlobalVoiceInputActivity.nextFlowId;
                // Every non-zero action code reaches this branch, not just 1, so adding a new
                // action needs its own case above it.
                globalVoiceInputActivity.startFlow(null);
                return;
        }
    }
}
