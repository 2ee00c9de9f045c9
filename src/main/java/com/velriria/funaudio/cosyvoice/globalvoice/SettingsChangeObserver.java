package com.velriria.funaudio.cosyvoice.globalvoice;

import android.content.ComponentCallbacks;
import android.database.ContentObserver;
import android.os.Handler;

import com.velriria.funaudio.cosyvoice.ui.InputMethodSetupActivity;
import com.velriria.funaudio.cosyvoice.ui.fragments.HomeFragment;

// Build copy: kinds 0 and 2 (accessibility service, global voice) are not in the build; the full file is in src/pending.
public final class SettingsChangeObserver extends ContentObserver {
    /**
     * 0: 无障碍服务（GlobalVoiceAccessibilityService）。1: {@link InputMethodSetupActivity}。
     * 2: GlobalVoiceInputActivity。其余: HomeFragment。
     */
    public final int kind;
    public final ComponentCallbacks target;

    public SettingsChangeObserver(ComponentCallbacks target, Handler handler, int kind) {
        super(handler);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onChange(boolean selfChange) {
        // kind decides which type target is cast to; a mismatch throws ClassCastException.
        switch (this.kind) {
            case 1:
                // Only kinds 1 and the default call the superclass first.
                super.onChange(selfChange);
                int currentStep = InputMethodSetupActivity.STEP_INITIAL;
                ((InputMethodSetupActivity) this.target).handlePermissionState();
                return;
            default:
                super.onChange(selfChange);
                ((HomeFragment) this.target).refreshKeyboardCard();
                return;
        }
    }
}
