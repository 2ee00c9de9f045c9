package com.velriria.funaudio.cosyvoice.globalvoice

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

/** The system's state and settings pages of global voice's permissions. */
object PermissionHelper {
    /** Xiaomi phones also need auto-start allowed to keep the service running. */
    @JvmStatic
    val uncheckedIsXiaomi: Boolean get() = Build.MANUFACTURER.equals("xiaomi", ignoreCase = true)

    /** The user enabled the app's accessibility service in the system's settings. */
    @JvmStatic
    fun isAccessibilityEnabled(context: Context): Boolean {
        val enabled = Settings.Secure.getString(context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES) ?: return false
        val service = ComponentName(context, GlobalVoiceAccessibilityService::class.java)
        return enabled.split(':').any { ComponentName.unflattenFromString(it) == service }
    }

    /** The settings pages that grant [permission], best first; the app's details page last. */
    @JvmStatic
    fun settingsIntents(context: Context, permission: Permission, granted: Boolean): List<Intent> {
        val pkg = Uri.parse("package:" + context.packageName)
        val page = when (permission) {
            Permission.OVERLAY -> Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pkg)
            Permission.ACCESSIBILITY -> Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            // Once exempted, the list of exemptions is where the user can take it back.
            Permission.BACKGROUND -> if (granted) Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                else Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pkg)
        }
        return listOf(page, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pkg))
    }
}
