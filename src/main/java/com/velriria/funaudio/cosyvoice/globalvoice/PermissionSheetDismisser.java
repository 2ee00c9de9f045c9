/*
 * Closes the given permission sheet on any click; the kind argument is accepted but not stored.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import android.view.View;

public final class PermissionSheetDismisser implements View.OnClickListener {
    public final GlobalVoicePermissionSheet sheet;

    public PermissionSheetDismisser(int kind, GlobalVoicePermissionSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public void onClick(View view) {
        sheet.dismiss();
    }
}
