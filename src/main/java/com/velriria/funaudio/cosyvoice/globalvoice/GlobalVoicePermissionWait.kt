package com.velriria.funaudio.cosyvoice.globalvoice

/** Waiting for the user's answer on a system settings page. */
class GlobalVoicePermissionWait {
    /**
     * Outcomes of waiting for a permission grant.
     */
    enum class Result {
        WAITING,
        GRANTED,
        DENIED,
        TIMED_OUT,
        STALE
    }
}
