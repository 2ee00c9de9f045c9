/*
 * Moves the recording start page on after its permission request: to its session check when the
 * microphone is granted, or to a set permissionRequested flag otherwise.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResultCallback

/**
 * The answer to the recording start page's permission request: with the microphone allowed the
 * session's recording starts; refused, the next tap opens the app's settings page instead.
 */
class PermissionResultCallback(
    private val activity: GlobalVoiceRecordingStartActivity,
) : ActivityResultCallback<Map<String, Boolean>> {
    override fun onActivityResult(result: Map<String, Boolean>) {
        // The live permission check decides, not the result map, so an empty map from a cancelled
        // request still leads somewhere.
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            activity.checkSession()
        } else {
            activity.permissionRequested = true
        }
    }
}
