/*
 * Foreground service that holds the recording notification for one global voice session.
 * onStartCommand builds an ongoing notification and enters the foreground. It keeps running only
 * if the intent's session id matches the shared sessionState and the accessibility service still
 * treats that id as current; it then hands control back through onSessionReleased. The companion
 * fields activeSessionId and sessionState are shared state, and onDestroy clears each one only
 * while it still names this service's session. If the service is destroyed while its session is
 * still starting or recording, that session is cancelled.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import channels.NotificationChannels
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import notifications.NotificationBuilder

class GlobalVoiceRecordingService : Service() {
    companion object {
        var activeSessionId: Long = 0
        var sessionState: Long = 0
        const val STATE_NONE = 0
    }

    private val startedAtMillis = SystemClock.uptimeMillis()
    private var sessionId: Long = 0

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Read before the local intent below shadows the parameter; a null intent or a missing
        // extra yields 0, which fails the session check.
        val requestedSessionId = intent?.getLongExtra("global_voice_session_id", 0L) ?: 0L
        val manager = getSystemService(NotificationManager::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification channels exist only from API 26, so older versions skip this step.
            manager.createNotificationChannel(NotificationChannels.create(getString(R.string.global_voice_notification_channel)))
        }
        val intent = Intent(this, GlobalVoiceInputActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(
            this,
            0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val builder = NotificationBuilder(this, "global_voice_recording")
        builder.notification.icon = android.R.drawable.ic_btn_speak_now
        builder.contentTitle = NotificationBuilder.limitLength(getString(R.string.global_voice_notification_title))
        builder.contentText = NotificationBuilder.limitLength(getString(R.string.global_voice_notification_text))
        builder.contentIntent = pendingIntent
        // FLAG_ONGOING_EVENT keeps the notification from being swiped away while recording.
        builder.notification.flags = builder.notification.flags or Notification.FLAG_ONGOING_EVENT
        builder.localOnly = true
        val notification = builder.build()
        try {
            // From API 29 the foreground start goes through
            // SystemUiCompat.startRecordingForeground; earlier versions call startForeground with
            // notification id 10003.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SystemUiCompat.startRecordingForeground(this, notification)
            } else {
                startForeground(10003, notification)
            }
            val service = GlobalVoiceAccessibilityService.instance
            // All three conditions must hold: a non-zero id, equal to the shared sessionState, and
            // still current in the accessibility service. Example: intent id 42 with sessionState
            // 42 keeps the service; a sessionState of 0 or 41 stops it at once.
            if (requestedSessionId != 0L && requestedSessionId == sessionState &&
                service != null && service.isCurrentSession(requestedSessionId)
            ) {
                sessionId = requestedSessionId
                activeSessionId = requestedSessionId
                service.onSessionReleased(requestedSessionId)
                return START_NOT_STICKY
            }
            // A stale or unknown session stops this start request, and START_NOT_STICKY keeps the
            // system from restarting the service on its own.
            stopSelfResult(startId)
            return START_NOT_STICKY
        } catch (e: RuntimeException) {
            Logger.e("GlobalVoiceFGS", "foreground failed sessionId=$requestedSessionId serviceAgeMs=${SystemClock.uptimeMillis() - startedAtMillis}", e)
            val service = GlobalVoiceAccessibilityService.instance
            if (service != null && requestedSessionId == service.sessionId &&
                service.state == GlobalVoiceAccessibilityService.State.STARTING
            ) {
                if (service.launchingActivity) {
                    service.showToast(R.string.global_voice_foreground_denied)
                    service.cancelSession("foreground_denied")
                } else {
                    service.launchRecordingActivity()
                }
            }
            stopSelfResult(startId)
            return START_NOT_STICKY
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // The shared ids are reset only while they still hold this service's session, so a newer
        // session's ids survive this instance's teardown.
        if (activeSessionId == sessionId) {
            activeSessionId = 0
        }
        if (sessionState == sessionId) {
            sessionState = 0
        }
        stopForeground(STOP_FOREGROUND_REMOVE)
        Logger.i("GlobalVoiceFGS", "destroy sessionId=$sessionId serviceAgeMs=${SystemClock.uptimeMillis() - startedAtMillis}")
        val service = GlobalVoiceAccessibilityService.instance
        // A session that is still STARTING or RECORDING is cancelled once its foreground service
        // stops; PROCESSING and every other state are left alone.
        if (service?.sessionActive == true &&
            sessionId == service.sessionId &&
            (service.state == GlobalVoiceAccessibilityService.State.RECORDING ||
                    service.state == GlobalVoiceAccessibilityService.State.STARTING)) {
            service.cancelSession("foreground_service_stopped")
        }
        super.onDestroy()
    }
}
