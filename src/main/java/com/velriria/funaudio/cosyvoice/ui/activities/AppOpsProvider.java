/*
 * Deferred action bound to a GlobalVoiceInputActivity. Depending on the action code fixed at
 * construction, invoke either looks up the app-ops service or ends the activity's session with the
 * reason "settings_unavailable".
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.app.AppOpsManager;

import kotlin.jvm.functions.Function0;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.Unit;

public final class AppOpsProvider implements Function0<Object> {
    public final int action;
    public final GlobalVoiceInputActivity activity;

    public AppOpsProvider(GlobalVoiceInputActivity globalVoiceInputActivity, int action) {
        this.action = action;
        this.activity = globalVoiceInputActivity;
    }

    @Override
    public final Object invoke() {
        GlobalVoiceInputActivity globalVoiceInputActivity = this.activity;
        switch (this.action) {
            case 0:
                AtomicLong atomicLong = GlobalVoiceInputActivity.nextFlowId;
                // Action 0 returns the AppOpsManager, or null when the lookup yields null or
                // another type, so callers must handle a null result.
                Object systemService = globalVoiceInputActivity.getSystemService("appops");
                if (systemService instanceof AppOpsManager) {
                    return (AppOpsManager) systemService;
                }
                return null;
            default:
                AtomicLong atomicLong2 = GlobalVoiceInputActivity.nextFlowId;
                globalVoiceInputActivity.finishSession("settings_unavailable");
                return Unit.INSTANCE;
        }
    }
}
