/*
 * Runs as a started, unbound service. onStartCommand promotes it to the foreground and only then
 * subscribes two RecordingServiceObserver instances to SelreTraHolder; onDestroy unsubscribes
 * them. The observers call back into updateNotification and stopSelf. Every notification is posted
 * under id 10001, so an update replaces the foreground notification instead of adding another.
 * onTaskRemoved uses the holder's recording state to choose between finalizing, waiting and ending
 * the session.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import app.tasks.PlatformHelper
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Keeps the recording notification in the foreground and mirrors SelreTraHolder state and timer
 * ticks into its text. isRecording becomes true only after startForeground succeeds and false in
 * onDestroy.
 */
class RecordingForegroundService : Service() {

    companion object {
        /** True while the foreground service with its notification is active. */
        @Volatile
        var isRecording: Boolean = false
            private set
    }

    /**
     * Kind 0 handles state changes and kind 1 handles elapsed-seconds ticks. Both are kept as
     * fields so that onDestroy removes the same instances that onStartCommand added.
     */
    val stateListener = RecordingServiceObserver(this, 0)
    val timerListener = RecordingServiceObserver(this, 1)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Logger.i("RecordingFGService", "onCreate")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PlatformHelper.noOp()
            val channel = PlatformHelper.createRecordingChannel(getString(R.string.selretra_notification_channel_name))
            channel.description = getString(R.string.selretra_notification_channel_desc)
            PlatformHelper.hideBadge(channel)
            val nm = getSystemService(NotificationManager::class.java)
            nm.createNotificationChannel(channel)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val text = getString(R.string.selretra_notification_text)
        val notification = buildNotification(text)
        try {
            // This runs before isRecording is set and before any listener is attached, so a
            // failure leaves the flag false and no observer pointing at a service that is
            // stopping.
            startForeground(10001, notification)
            isRecording = true
            Logger.i("RecordingFGService", "onStartCommand: startForeground ok, startId=$startId")
        } catch (e: SecurityException) {
            Logger.e("RecordingFGService", "onStartCommand: cause=permission_error msg=${e.message}", e)
            stopSelf()
            // Returning START_NOT_STICKY after a failed start keeps the system from recreating the
            // service.
            return START_NOT_STICKY
        } catch (e: Exception) {
            Logger.e("RecordingFGService", "onStartCommand: cause=protocol_error msg=${e.message}", e)
            stopSelf()
            return START_NOT_STICKY
        }
        SelreTraHolder.addListener(stateListener)
        SelreTraHolder.pendingEvents.add(timerListener)
        val state = SelreTraHolder.recordingState
        // Handles a recording that ended before the listeners were attached; this is the
        // self-check AudioMimeTypes.stopRecording relies on while isRecording is still false.
        if (state == SelreTraService.RecordingState.FINISHED || state == SelreTraService.RecordingState.IDLE) {
            Logger.i("RecordingFGService", "onStartCommand: recording already ended state=$state, stopSelf")
            stopSelf()
        }
        return START_STICKY
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        val state = SelreTraHolder.recordingState
        val activity = SelreTraHolder.activityRef?.get()
        Logger.i("RecordingFGService", "onTaskRemoved: cause=user_removed_task state=$state")
        // Ordinals 2..4 are still recording, 5 is already stopping.
        when (state.ordinal) {
            2, 3, 4 -> {
                Logger.i("RecordingFGService", "onTaskRemoved: stopRecording to finalize and save")
                SelreTraHolder.currentService?.stopRecording()
            }
            5 -> {
                Logger.i("RecordingFGService", "onTaskRemoved: already stopping, wait for finalize to auto-stop")
            }
            else -> {
                // Any other ordinal, such as 0, 1 or 6, has no recording to save, so the session
                // is ended and the service stops at once.
                Logger.i("RecordingFGService", "onTaskRemoved: endSession and stopSelf")
                SelreTraHolder.endSession()
                stopSelf()
            }
        }
        // The activity captured before the branch is finished in every case.
        activity?.finish()
    }

    fun buildNotification(text: String): Notification {
        // Android 12 and later require a mutability flag on PendingIntents. FLAG_UPDATE_CURRENT
        // with request code 0 means each rebuild refreshes one intent to NewRecordActivity.
        val pendingIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, NewRecordActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, "recording_channel")
            .setContentTitle(getString(R.string.selretra_notification_title))
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification_record)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
        val notification = builder.build()
        // FLAG_ONGOING_EVENT marks the notification as ongoing, so the user cannot swipe it away
        // while recording.
        notification.flags = notification.flags or android.app.Notification.FLAG_ONGOING_EVENT
        return notification
    }

    fun updateNotification(text: String) {
        // Called from observer callbacks, so a failure is logged instead of being thrown into the
        // caller.
        try {
            val nm = getSystemService(NotificationManager::class.java)
            nm.notify(10001, buildNotification(text))
        } catch (e: SecurityException) {
            Logger.e("RecordingFGService", "updateNotification: cause=permission_error msg=${e.message}", e)
        } catch (e: Exception) {
            Logger.e("RecordingFGService", "updateNotification: cause=protocol_error msg=${e.message}", e)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        isRecording = false
        Logger.i("RecordingFGService", "onDestroy")
        SelreTraHolder.removeListener(stateListener)
        SelreTraHolder.pendingEvents.remove(timerListener)
    }
}
