/*
 * Turns SelreTraHolder callbacks into changes to RecordingForegroundService's notification. Kind 0
 * receives a RecordingState and either stops the service or swaps the notification text. Any other
 * kind receives elapsed seconds and shows them as minutes and seconds. The value is cast without a
 * check, so its type must match the kind.
 */
package com.velriria.funaudio.cosyvoice.selretra

import com.velriria.funaudio.cosyvoice.R

class RecordingServiceObserver(
    private val service: RecordingForegroundService,
    private val kind: Int
) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val state = value as SelreTraService.RecordingState
                // Ordinals 0 and 6 stop the service; 2, 3 and 5 update the notification text.
                when (state.ordinal) {
                    // Ordinals 1 and 4 (connecting, resuming) leave the notification unchanged.
                    0, 6 -> service.stopSelf()
                    2 -> service.updateNotification(service.getString(R.string.selretra_notification_state_recording))
                    3 -> service.updateNotification(service.getString(R.string.selretra_notification_state_paused))
                    5 -> service.updateNotification(service.getString(R.string.selretra_notification_state_stopping))
                }
            }
            else -> {
                val seconds = value as Long
                // For 125 seconds, minutes = 2 and secs = 5, and both are passed to the duration
                // string resource.
                val minutes = seconds / 60L
                val secs = seconds % 60L
                service.updateNotification(service.getString(R.string.selretra_notification_duration, minutes, secs))
            }
        }
    }
}
