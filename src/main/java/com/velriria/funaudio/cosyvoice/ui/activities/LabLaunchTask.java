/*
 * Deferred action for LabActivity that returns Unit. Action 0 opens GlobalVoiceInputActivity
 * through an explicit intent, and any other code toggles voice minimal input, the same as
 * LabClickListener's non-zero branch.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.content.Intent;


import kotlin.Unit;

public final class LabLaunchTask implements kotlin.jvm.functions.Function0<Object> {
    public final int action;
    public final LabActivity activity;

    public LabLaunchTask(LabActivity labActivity, int action) {
        this.action = action;
        this.activity = labActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        LabActivity labActivity = this.activity;
        switch (this.action) {
            case 0:
                // The lab activity is not finished here, so it stays in the back stack.
                labActivity.startActivity(new Intent(labActivity, GlobalVoiceInputActivity.class));
                return unit;
            default:
                labActivity.toggleVoiceMinimalInput();
                return unit;
        }
    }
}
