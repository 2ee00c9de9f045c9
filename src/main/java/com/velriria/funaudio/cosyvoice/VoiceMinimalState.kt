package com.velriria.funaudio.cosyvoice

/** The keyboard's last form, kept in memory beside app_setting_prefs' voice_minimal_last_form_bubble. */
object VoiceMinimalState {
    @JvmField
    var lastFormBubble: Boolean? = null
}
