/*
 * Packs several deferred actions for NewRecordActivity into one Runnable selected by kind, so one
 * class can be posted for each step. The steps are leaving the page, refreshing state, reapplying
 * insets, updating the transcript, clearing scheduling flags, and tearing down after a failed
 * connection. Kinds 0 and 8 do the same thing, as do kinds 1 and 4. Any kind outside 0 to 9 shows
 * the permission-denied toast.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import androidx.core.view.ViewCompat
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

class NewRecordRunnable(
    private val activity: NewRecordActivity,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Zero enter and exit animation ids suppress the transition before the page is
                // left.
                activity.overridePendingTransition(0, 0)
                activity.leavePage()
            }

            1 -> NewRecordActivity.refreshState(activity, 2)
            2 -> {
                val binding = activity.binding
                ViewCompat.requestApplyInsets(binding.contentLayout)
            }

            3 -> activity.updatePipTranscript()
            4 -> NewRecordActivity.refreshState(activity, 2)
            // Only resets the flag; nothing else runs for this kind.
            5 -> activity.layoutPending = false
            6 -> {
                // recordingStopped is reset before pending transcripts are flushed.
                activity.recordingStopped = false
                activity.flushPendingTranscripts()
            }

            7 -> {
                // The flag is cleared before the transcript update, so a request made during the
                // update sees it as false.
                activity.scrollScheduled = false
                activity.updatePipTranscript()
            }

            8 -> {
                activity.overridePendingTransition(0, 0)
                activity.leavePage()
            }

            9 -> {
                // The recordingErrorHandled guard makes this teardown run at most once, even if
                // this kind is posted several times.
                if (!activity.recordingErrorHandled) {
                    activity.recordingErrorHandled = true
                    Logger.i(
                        "NewRecordActivity",
                        "handleConnectFailed: state=${activity.service.state} reason=connect_error"
                    )
                    // Teardown runs in order: hide controls, drop volume callbacks, turn off the
                    // indicator, move the UI to IDLE, stop recording, release the holder, and only
                    // then show the error and finish.
                    activity.setSecondaryControlsVisible(false)
                    activity.removeVolumeCallbacks()
                    activity.binding.recordIndicator.setActive(false)
                    activity.updateUiForState(SelreTraService.RecordingState.IDLE)
                    AudioMimeTypes.stopRecording(activity)
                    SelreTraHolder.release()
                    ToastUtils.showMessage(
                        activity,
                        activity.getString(com.velriria.funaudio.cosyvoice.R.string.device_connect_error),
                        style = ToastUtils.Style.ERROR
                    )
                    activity.finish()
                }
            }

            else -> ToastUtils.showMessage(
                activity,
                activity.getString(com.velriria.funaudio.cosyvoice.R.string.easy_memo_permission_denied)
            )
        }
    }
}
