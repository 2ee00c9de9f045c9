package com.velriria.funaudio.cosyvoice.globalvoice

/**
 * One trip to a system settings page for [permission] within the flow [requestId]: whether it was
 * granted at launch, when it was launched, and how far its answer has come.
 */
class PermissionRequest(
    @JvmField val requestId: Long,
    @JvmField val permission: Permission,
    @JvmField val grantedAtLaunch: Boolean,
    @JvmField val launchedAt: Long,
) {
    /** The page was left for the settings page. */
    @JvmField
    var requested = false
    @JvmField
    var completed = false
    @JvmField
    var foreground = false
    /** The return to the page was already tried. */
    @JvmField
    var rationaleShown = false

    /** Two minutes after the launch (elapsed realtime) the request is given up. */
    fun isTimedOut(now: Long): Boolean = now - launchedAt >= TIMEOUT_MS

    companion object {
        const val TIMEOUT_MS = 120_000L
    }
}
