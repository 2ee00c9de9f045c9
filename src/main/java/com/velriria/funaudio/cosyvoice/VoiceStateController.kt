package com.velriria.funaudio.cosyvoice

import android.content.Context
import org.json.JSONObject

/**
 * Process-wide app state read by the voice side: whether the app is in the foreground, and the
 * outcome of a logout.
 */
object VoiceStateController {

    /**
     * Foreground means at least one started activity. A change is recorded in FunTypeApp and
     * handed to the crash SDK.
     */
    @JvmStatic
    fun updateForegroundState() {
        val foreground = FunTypeApp.startedActivityCount > 0
        FunTypeApp.isInForeground = foreground
        if (FunTypeApp.lastForegroundState != foreground) {
            FunTypeApp.lastForegroundState = foreground
            AppLauncher.setCrashForeground(foreground)
        }
    }

    /** Reads the logout result JSON; anything unreadable counts as not cleared. */
    @JvmStatic
    fun parseLogoutResult(json: String?): LogoutResult = try {
        val obj = JSONObject(json ?: "")
        LogoutResult(obj.optBoolean("localCleared", false), obj.optString("serverStatus", ""))
    } catch (e: Exception) {
        LogoutResult(false, "")
    }

    /** The automatic hot words' hard cap as the Hot words tab last loaded it; null before any load. */
    @JvmStatic
    fun getHotwordsLimitReached(context: Context): Boolean? {
        val prefs = context.getSharedPreferences("hotwords_page", Context.MODE_PRIVATE)
        return if (prefs.contains("hotwords_auto_max_limit_reached")) prefs.getBoolean("hotwords_auto_max_limit_reached", false) else null
    }
}
