package haptics

/** In-memory haptic switch the keyboard reads on each key; stored as keyboard_settings/haptic_feedback_enabled. */
object HapticState {
    @JvmField
    var isHapticEnabled = true
}
