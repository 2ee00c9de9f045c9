/*
 * Click handler for LabActivity. Action 0 closes the activity, and any other code toggles voice
 * minimal input.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.view.View;

public final class LabClickListener implements View.OnClickListener {
    public final int action;
    public final LabActivity activity;

    public LabClickListener(LabActivity labActivity, int action) {
        this.action = action;
        this.activity = labActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.activity.finish();
                return;
            // Every non-zero code reaches here, negatives included.
            default:
                this.activity.toggleVoiceMinimalInput();
                return;
        }
    }
}
