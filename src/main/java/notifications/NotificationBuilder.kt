package notifications

import android.app.Notification
import android.app.PendingIntent
import android.content.Context

/** Builds a notification from the fields set on it, on the given channel. */
class NotificationBuilder(private val context: Context, private val channelId: String) {
    @JvmField
    val notification = Notification()
    var contentTitle: CharSequence? = null
    var contentText: CharSequence? = null
    var contentIntent: PendingIntent? = null
    var localOnly = false

    fun build(): Notification {
        val built = Notification.Builder(context, channelId)
            .setSmallIcon(notification.icon)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setContentIntent(contentIntent)
            .setLocalOnly(localOnly)
            .build()
        built.flags = built.flags or notification.flags
        return built
    }

    companion object {
        /** Texts longer than 5120 characters are cut, as the system keeps no more. */
        @JvmStatic
        fun limitLength(text: CharSequence?): CharSequence? =
            if (text != null && text.length > 5120) text.subSequence(0, 5120) else text
    }
}
