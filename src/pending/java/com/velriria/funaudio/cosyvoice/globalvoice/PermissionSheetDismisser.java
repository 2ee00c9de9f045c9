package com.velriria.funaudio.cosyvoice.globalvoice;

import action.ActionCallback;

public final class PermissionSheetDismisser implements ActionCallback {
    public final GlobalVoicePermissionSheet sheet;

    public PermissionSheetDismisser(GlobalVoicePermissionSheet sheet) {
        this.sheet = sheet;
    }

    @Override
    public Object invoke() {
        sheet.dismiss();
        // Returns kotlin.g_2.a as the callback's result.
        return kotlin.g_2.a;
    }
}
