/*
 * Runs on the co-creation screen once a permission update (kind 0) or a refresh (any other kind)
 * has finished, with the outcome given as `success`. Both paths skip everything when the activity
 * is finishing or destroyed. Otherwise they clear `requestPending`, then redraw the switches and
 * enable them again, so the screen unlocks on success and on failure alike. Only the update path
 * records a stat event and can note that all permissions are off.
 */
package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

class CoCreationResultTask(
        val activity: CoCreationActivity,
        val success: Boolean,
        val kind: Int
    ) : Runnable {
        override fun run() {
            when (kind) {
            0 -> {
                // Returning early leaves `requestPending` and the switch states untouched.
                if (activity.isFinishing || activity.isDestroyed) return
                activity.requestPending = false
                if (success) {
                    // This note is made only after a successful update that leaves no permission
                    // enabled.
                    if (!CoCreationManager.isAnyEnabled()) {
                        CoCreationManager.notePermissionsDisabled(activity.applicationContext)
                    }
                    // Event 113 is sent at low priority, with each flag as "true" or "false" text
                    // read after the update.
                    Stat.track(
                            "co_creation_permission_change", 113,
                            mapOf(
                                    "source" to "settings",
                                    "dictationAudio" to CoCreationManager.isDictationAudioEnabled().toString(),
                                    "recordAudio" to CoCreationManager.isRecordAudioEnabled().toString()
                            ),
                            Stat.Priority.LOW
                    )
                    Logger.i(
                            "CoCreationActivity", "update success dictationAudio=" +
                            "${CoCreationManager.isDictationAudioEnabled()} recordAudio=" +
                            "${CoCreationManager.isRecordAudioEnabled()}"
                    )
                } else {
                    // Nothing is reverted here; the `refreshSwitches` call below redraws the
                    // switches from the manager's values.
                    Logger.e("CoCreationActivity", "update failed source=settings, revert switches to cached values")
                    ToastUtils.showResourceText(activity, R.string.settings_toast_permission_error, style = ToastUtils.Style.ERROR)
                }
                // This runs for both outcomes before the switches are enabled again.
                activity.refreshSwitches()
                activity.setSwitchesEnabled(true)
            }
            else -> {
                if (activity.isFinishing || activity.isDestroyed) return
                // Cleared as in the update path, so a new request can be sent.
                activity.requestPending = false
                if (success) {
                    Logger.i("CoCreationActivity", "refresh success")
                } else {
                    Logger.w("CoCreationActivity", "refresh failed, keep cached values")
                }
                // The switches show cached values whether or not the refresh succeeded.
                activity.refreshSwitches()
                activity.setSwitchesEnabled(true)
            }
            }

        }
    }
