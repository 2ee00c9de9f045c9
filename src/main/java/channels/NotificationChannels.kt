/*
 * Only builds the recording channel under a fixed id; it is not registered with
 * NotificationManager here. Low importance keeps it silent, and badges are turned off.
 */
package channels

import android.app.NotificationChannel
import android.app.NotificationManager

/** The app's notification channels. */
object NotificationChannels {
    /** Global voice's recording channel, quiet: the notification only says a recording runs. */
    @JvmStatic
    fun create(name: String) =
        NotificationChannel("global_voice_recording", name, NotificationManager.IMPORTANCE_LOW).apply {
            setShowBadge(false)
        }
}
