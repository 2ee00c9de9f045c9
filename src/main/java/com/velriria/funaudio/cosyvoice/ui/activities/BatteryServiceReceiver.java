/*
 * Broadcast receiver that turns any broadcast it gets into a permission re-check on
 * GlobalVoiceInputActivity. The action code picks the reason string passed with the check.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.atomic.AtomicLong;

public final class BatteryServiceReceiver extends BroadcastReceiver {
    public final int action;
    public final GlobalVoiceInputActivity activity;

    public BatteryServiceReceiver(GlobalVoiceInputActivity globalVoiceInputActivity, int action) {
        this.action = action;
        this.activity = globalVoiceInputActivity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // The context and intent are not read. Action 0 passes "battery_notification" and any
        // other value passes "service_connection".
        GlobalVoiceInputActivity globalVoiceInputActivity = this.activity;
        switch (this.action) {
            case 0:
                AtomicLong atomicLong = GlobalVoiceInputActivity.nextFlowId;
                globalVoiceInputActivity.checkPermissions("battery_notification");
                return;
            default:
                AtomicLong atomicLong2 = GlobalVoiceInputActivity.nextFlowId;
                globalVoiceInputActivity.checkPermissions("service_connection");
                return;
        }
    }
}
