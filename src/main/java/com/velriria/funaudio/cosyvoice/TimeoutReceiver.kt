/*
 * On a broadcast, moves the login flow on to SDK login, but only while this receiver and its
 * version are still current in LoginCoordinator.
 */
package com.velriria.funaudio.cosyvoice

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Receiver that is unregistered inside its own onReceive() call.
 */
class TimeoutReceiver(
    val version: Long,
    val context: Context,
    val isCurrentToken: Boolean
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A stale version or a replaced receiver means the broadcast is ignored.
        if (!LoginCoordinator.flowState.matchesVersion(version) || LoginCoordinator.initReceiver !== this) return
        LoginCoordinator.unregisterInitReceiver(this.context)
        LoginCoordinator.startSdkLogin(version, this.context, isCurrentToken)
    }
}
