/*
 * Handles the return from a settings screen launched for one permission in
 * GlobalVoiceInputActivity. The result's content is not read. Instead, the request is marked as
 * requested and permissions are re-checked, but only while the activity still holds the same
 * session and that session still holds the same request.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.velriria.funaudio.cosyvoice.globalvoice.Permission;
import com.velriria.funaudio.cosyvoice.globalvoice.PermissionRequest;

public final class SettingsResultCallback implements ActivityResultCallback<ActivityResult> {
    public final PermissionRequest settingsResult;
    public final GlobalVoiceInputActivity activity;
    public final Permission permission;
    public final VoiceSession session;

    public SettingsResultCallback(GlobalVoiceInputActivity globalVoiceInputActivity, VoiceSession voiceSession, PermissionRequest permissionRequest, Permission permission) {
        this.activity = globalVoiceInputActivity;
        this.session = voiceSession;
        this.settingsResult = permissionRequest;
        this.permission = permission;
    }

    @Override
    public final void onActivityResult(ActivityResult result) {
        // Both checks compare identity, so a result that arrives after the session or its request
        // was replaced is logged and dropped.
        if (this.activity.getSession() == this.session && this.session.session == this.settingsResult) {
            this.settingsResult.requested = true;
            this.activity.checkPermissions("activity_result");
            return;
        }
        Log.w("GlobalVoiceInput", "drop stale settings result sessionId=" + this.session.sessionId + " permission=" + this.permission);
    }
}
