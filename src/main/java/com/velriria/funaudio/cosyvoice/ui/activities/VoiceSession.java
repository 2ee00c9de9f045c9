/*
 * Mutable state for one global voice input session. The id, enabled flag and start time are fixed;
 * the current permission request, permission, retry count, result launcher, nullable result and
 * phase can change.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import com.velriria.funaudio.cosyvoice.globalvoice.Permission;
import com.velriria.funaudio.cosyvoice.globalvoice.PermissionRequest;

public final class VoiceSession {
    public PermissionRequest session;
    public final long sessionId;
    public final boolean enabled;
    public final long startTime;
    public Boolean result;
    public Permission permission;
    public int retryCount;
    public androidx.activity.result.ActivityResultLauncher<android.content.Intent> launcher;
    /**
     * Each session begins in the CHECKING phase.
     */
    public GlobalVoiceInputActivity.Phase phase = GlobalVoiceInputActivity.Phase.CHECKING;

    public VoiceSession(long sessionId, boolean enabled, long startTime) {
        this.sessionId = sessionId;
        this.enabled = enabled;
        this.startTime = startTime;
    }
}
