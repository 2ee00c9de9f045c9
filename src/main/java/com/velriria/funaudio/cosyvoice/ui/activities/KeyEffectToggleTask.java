/*
 * Callable form of the key-effect toggles for KeyEffectSettingsActivity, returning Unit. Its codes
 * differ from KeyEffectClickListener: here 0 is haptic, 1 the bubble, and any other value swipe-up
 * numbers.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;


import haptics.HapticState;

import kotlin.Unit;

public final class KeyEffectToggleTask implements kotlin.jvm.functions.Function0<Object> {
    public final int action;
    public final KeyEffectSettingsActivity activity;

    public KeyEffectToggleTask(KeyEffectSettingsActivity keyEffectSettingsActivity, int action) {
        this.action = action;
        this.activity = keyEffectSettingsActivity;
    }

    @Override
    public final Object invoke() {
        Unit unit = Unit.INSTANCE;
        KeyEffectSettingsActivity keyEffectSettingsActivity = this.activity;
        switch (this.action) {
            case 0:
                keyEffectSettingsActivity.getClass();
                // Same haptic sequence as the click handler: flip the static flag, persist it
                // under "haptic_feedback_enabled" in "keyboard_settings", then rebind the option
                // row so it shows the new state.
                HapticState.isHapticEnabled = !HapticState.isHapticEnabled;
                keyEffectSettingsActivity.getSharedPreferences("keyboard_settings", 0).edit().putBoolean("haptic_feedback_enabled", HapticState.isHapticEnabled).apply();
                keyEffectSettingsActivity.bindOptionRow();
                return unit;
            case 1:
                keyEffectSettingsActivity.toggleBubbleEnabled();
                return unit;
            default:
                keyEffectSettingsActivity.toggleSwipeUpNumber();
                return unit;
        }
    }
}
