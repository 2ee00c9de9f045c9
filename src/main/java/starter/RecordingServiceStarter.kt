/*
 * Records the session id on the service before asking the system to start it in the foreground,
 * and puts the id back to 0 when the start is refused.
 */
package starter

import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoiceRecordingService
import com.velriria.funaudio.cosyvoice.tools.Logger

/** Starts global voice's recording service in the foreground for a session. */
object RecordingServiceStarter {
    /** False when the system refuses the foreground start (the app is in the background). */
    @JvmStatic
    fun start(context: Context, sessionId: Long): Boolean {
        // The service binds only the session it was started for.
        GlobalVoiceRecordingService.sessionState = sessionId
        // Only IllegalStateException is caught; any other exception from the start propagates with
        // the session id still set.
        return try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, GlobalVoiceRecordingService::class.java).putExtra("global_voice_session_id", sessionId)
            )
            true
        } catch (e: IllegalStateException) {
            Logger.e("GlobalVoiceFGS", "start refused sessionId=$sessionId", e)
            // Undoing the id set above means a false return always leaves sessionState at 0.
            GlobalVoiceRecordingService.sessionState = 0
            false
        }
    }
}
