/*
 * Click handler for KeyEffectSettingsActivity. 0 closes the screen, 1 toggles the bubble, 2
 * toggles swipe-up numbers, and any other code flips haptic feedback.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.view.View;


import haptics.HapticState;

public final class KeyEffectClickListener implements View.OnClickListener {
    public final int action;
    public final KeyEffectSettingsActivity activity;

    public KeyEffectClickListener(KeyEffectSettingsActivity keyEffectSettingsActivity, int action) {
        this.action = action;
        this.activity = keyEffectSettingsActivity;
    }

    @Override
    public final void onClick(View view) {
        KeyEffectSettingsActivity keyEffectSettingsActivity = this.activity;
        switch (this.action) {
            case 0:
                keyEffectSettingsActivity.finish();
                return;
            case 1:
                keyEffectSettingsActivity.toggleBubbleEnabled();
                return;
            case 2:
                keyEffectSettingsActivity.toggleSwipeUpNumber();
                return;
            // Codes 3 and above, and negative codes, reach this branch.
            default:
                // The shared static flag is flipped first, so the saved preference and the redrawn
                // row both see the new value. apply writes asynchronously, and mode 0 keeps the
                // preferences file private to the app.
                HapticState.isHapticEnabled = !HapticState.isHapticEnabled;
                keyEffectSettingsActivity.getSharedPreferences("keyboard_settings", 0).edit().putBoolean("haptic_feedback_enabled", HapticState.isHapticEnabled).apply();
                keyEffectSettingsActivity.bindOptionRow();
                return;
        }
    }
}
