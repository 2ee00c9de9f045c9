/*
 * Posting through the activity's main handler runs the check on that handler's looper, whatever
 * thread delivers the callback; the op and package arguments are ignored.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.app.AppOpsManager

/** The overlay permission's app op changed: the page checks its permissions again (on its thread). */
class OverlayPermissionListener(private val activity: GlobalVoiceInputActivity) : AppOpsManager.OnOpChangedListener {
    override fun onOpChanged(op: String?, packageName: String?) {
        activity.mainHandler.post { activity.checkPermissions("overlay_op") }
    }
}
