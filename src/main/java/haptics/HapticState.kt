package haptics

/** Haptic switch the keyboard reads on each key; stored as keyboard_settings/haptic_feedback_enabled, read back as the app starts. */
object HapticState {
    @JvmField
    var isHapticEnabled = true
}
