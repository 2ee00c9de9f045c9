package com.velriria.funaudio.cosyvoice.globalvoice

/** Which of global voice's permissions are granted now. */
class GlobalVoicePermissionRules(
    @JvmField val overlay: Boolean,
    @JvmField val accessibility: Boolean,
    @JvmField val background: Boolean,
) {
    fun isGranted(permission: Permission): Boolean = when (permission) {
        Permission.OVERLAY -> overlay
        Permission.ACCESSIBILITY -> accessibility
        Permission.BACKGROUND -> background
    }

    fun allGranted(): Boolean = Permission.entries.all { isGranted(it) }
}
