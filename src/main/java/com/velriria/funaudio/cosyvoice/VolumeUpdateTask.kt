package com.velriria.funaudio.cosyvoice

import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity

/** Runnable for post(Runnable): binds a component + a volume float and updates that component's volume display. */
// Build copy: kinds 0 (the keyboard's voice panel) and 1 (the floating bar) are not in the build;
// the full file is in src/pending.
class VolumeUpdateTask(
    private val target: Any,
    private val volume: Float,
    private val kind: Int,
) : Runnable {
    /**
     * Kind 0 targets the input method service, kind 1 a history detail binding, any other kind a
     * record activity; a target of the wrong class throws on the cast.
     */
    override fun run() {
        when (kind) {
            else -> {
                val activity = target as NewRecordActivity
                var currentVolume = volume
                // Volume updates that arrive after recording has stopped are ignored.
                if (activity.service.state == SelreTraService.RecordingState.RECORDING) {
                    val waveBars = activity.binding.waveBars
                    if (waveBars.active) {
                        if (currentVolume.isNaN()) {
                            waveBars.reportInvalidVolume("invalid_volume", "NaN")
                            currentVolume = 0f
                        } else if (currentVolume < 0f || currentVolume > 1f) {
                            waveBars.reportInvalidVolume("out_of_range", currentVolume.toString())
                            currentVolume = currentVolume.coerceIn(0f, 1f)
                        }
                        waveBars.barLevel = if (currentVolume <= 0.3f) 0f else currentVolume
                    }
                }
            }
        }
    }
}
