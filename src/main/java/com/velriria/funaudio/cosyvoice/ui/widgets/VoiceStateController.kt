package com.velriria.funaudio.cosyvoice.ui.widgets

import com.velriria.funaudio.cosyvoice.databinding.VoicePanelBinding

/** Moves the voice button's look between its states: back from a long-press zone to plain recording. */
class VoiceStateController(val binding: VoicePanelBinding) {

    /** The recording's volume eased from frame to frame (VolumeUpdateTask kind 0); 0 at rest. */
    @JvmField
    var smoothedLevel = 0f

    /** The microphone, dimmed over the cancel zone, comes back in 300 ms. */
    fun animateToRecording() {
        binding.micImage.animate().alpha(1f).setDuration(300).start()
    }
}
