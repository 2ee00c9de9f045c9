/*
 * Content observer shared by several screens and the accessibility service. Kind fixes which
 * concrete type the target is cast to and which refresh runs when the observed content changes.
 * With a non-null handler, onChange runs on that handler's thread.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import android.content.ComponentCallbacks;
import android.database.ContentObserver;
import android.os.Handler;

import com.velriria.funaudio.cosyvoice.ui.InputMethodSetupActivity;
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity;
import com.velriria.funaudio.cosyvoice.ui.fragments.HomeFragment;

import java.util.concurrent.atomic.AtomicLong;

public final class SettingsChangeObserver extends ContentObserver {
    /**
     * 0: 无障碍服务（{@link GlobalVoiceAccessibilityService}）。1: {@link InputMethodSetupActivity}。
     * 2: {@link GlobalVoiceInputActivity}。其余: {@link HomeFragment}。
     */
    public final int kind;
    /**
     * The target is stored as ComponentCallbacks and cast according to kind, so pairing a kind
     * with the wrong target type throws ClassCastException on the first change.
     */
    public final ComponentCallbacks target;

    public SettingsChangeObserver(ComponentCallbacks target, Handler handler, int kind) {
        super(handler);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onChange(boolean selfChange) {
        // Only kind 1 and the default case call super.onChange before refreshing; kinds 0 and 2 go
        // straight to their handler.
        switch (this.kind) {
            case 0:
                GlobalVoiceAccessibilityService globalVoiceAccessibilityService = GlobalVoiceAccessibilityService.instance;
                ((GlobalVoiceAccessibilityService) this.target).refreshBubble();
                return;
            case 1:
                super.onChange(selfChange);
                ((InputMethodSetupActivity) this.target).handlePermissionState();
                return;
            case 2:
                AtomicLong atomicLong = GlobalVoiceInputActivity.nextFlowId;
                ((GlobalVoiceInputActivity) this.target).checkPermissions("accessibility_observer");
                return;
            default:
                super.onChange(selfChange);
                ((HomeFragment) this.target).refreshKeyboardCard();
                return;
        }
    }
}
