package com.velriria.funaudio.cosyvoice.globalvoice;

/**
 * Outcomes of waiting for a permission grant.
 */
public enum GlobalVoicePermissionWait$Result {
    WAITING,
    GRANTED,
    DENIED,
    TIMED_OUT,
    STALE
}
