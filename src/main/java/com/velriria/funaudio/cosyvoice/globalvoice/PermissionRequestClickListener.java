/*
 * Handles clicks on the global voice recording start screen, where kind 0 closes the screen and
 * every other kind runs the permission flow. After an earlier request, that flow opens the app's
 * system settings page. Otherwise it gathers the missing microphone and notification permissions
 * and hands them to the activity's permission launcher. When nothing is missing, it falls through
 * to the activity's session check.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.velriria.funaudio.cosyvoice.Stat;

import java.util.ArrayList;

import kotlin.Pair;

public final class PermissionRequestClickListener implements View.OnClickListener {
    public final int kind;
    public final GlobalVoiceRecordingStartActivity activity;

    public PermissionRequestClickListener(GlobalVoiceRecordingStartActivity globalVoiceRecordingStartActivity, int kind) {
        this.kind = kind;
        this.activity = globalVoiceRecordingStartActivity;
    }

    @Override
    public final void onClick(View view) {
        GlobalVoiceRecordingStartActivity globalVoiceRecordingStartActivity = this.activity;
        switch (kind) {
            case 0:
                int request = GlobalVoiceRecordingStartActivity.DEFAULT_REQUEST;
                globalVoiceRecordingStartActivity.finish();
                return;
            default:
                // Once a request has already been made, the system settings page for this package
                // is opened instead of asking again.
                if (globalVoiceRecordingStartActivity.getPermissionRequested()) {
                    globalVoiceRecordingStartActivity.startActivity(new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + globalVoiceRecordingStartActivity.getPackageName())));
                    return;
                }
                ArrayList permissions = new ArrayList();
                // checkSelfPermission returns 0 (PERMISSION_GRANTED) when the permission is held,
                // so any other value marks it as missing.
                if (ContextCompat.checkSelfPermission(globalVoiceRecordingStartActivity, "android.permission.RECORD_AUDIO") != 0) {
                    permissions.add("android.permission.RECORD_AUDIO");
                }
                SharedPreferences preferences = globalVoiceRecordingStartActivity.getSharedPreferences("global_voice_window", 0);
                // The notification permission exists only from API 33. The stored flag limits it
                // to a single request, and because the flag is written before launching, a later
                // click won't add it again.
                if (Build.VERSION.SDK_INT >= 33 && !preferences.getBoolean("notification_requested", false) && ContextCompat.checkSelfPermission(globalVoiceRecordingStartActivity, "android.permission.POST_NOTIFICATIONS") != 0) {
                    preferences.edit().putBoolean("notification_requested", true).apply();
                    permissions.add("android.permission.POST_NOTIFICATIONS");
                }
                // With nothing left to ask for, the flow goes straight to the session check.
                if (permissions.isEmpty()) {
                    globalVoiceRecordingStartActivity.checkSession();
                    return;
                } else {
                    Stat.track("permission_request", 102, kotlin.collections.MapsKt.mapOf(new Pair("permission", "microphone"), new Pair("source", "global_voice")), Stat.Priority.LOW);
                    Object[] array = permissions.toArray(new String[0]);
                    globalVoiceRecordingStartActivity.getPermissionLauncher().launch((String[]) array);
                    return;
                }
        }
    }
}
