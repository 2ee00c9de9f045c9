package com.velriria.funaudio.cosyvoice.globalvoice

import android.view.accessibility.AccessibilityNodeInfo

/** The field a global voice session writes into: its node, its text when the session started, its app. */
class GlobalVoiceTarget(
    @JvmField val node: AccessibilityNodeInfo,
    @JvmField val originalText: String,
    @JvmField val packageName: String?,
) {
    @JvmField
    val transaction = GlobalVoiceWriteTransaction()
}
