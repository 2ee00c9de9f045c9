package app.tutorial.voiceinput

/** The screen that hosts the voice-input demo page and owns its submit button. */
interface VoiceInputHost {
    /** Enables the submit button once the demo field holds text, disables it otherwise. */
    fun setSubmitEnabled(enabled: Boolean)
}
