/*
 * Click handler whose kind decides the target's type: kind 0 treats it as a permission sheet, and
 * any other kind treats it as a window whose listener is invoked.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import android.view.View;

import kotlin.jvm.functions.Function0;

public final class PermissionSheetClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public PermissionSheetClickListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0:
                // Disabling the button first blocks repeat taps while the sheet closes, and
                // confirmed is set before dismiss to mark this close as a confirmation.
                view.setEnabled(false);
                GlobalVoicePermissionSheet globalVoicePermissionSheet = (GlobalVoicePermissionSheet) this.target;
                globalVoicePermissionSheet.confirmed = true;
                globalVoicePermissionSheet.dismiss();
                return;
            default:
                ((Function0<?>) ((GlobalVoiceWindow) this.target).listener).invoke();
                return;
        }
    }
}
