/*
 * Applies one volume sample to a UI when run, with kind choosing the target: 0 the input method's
 * voice panel and its QA search panel, 1 the history detail picture-in-picture waveform, any other
 * kind the new-record activity's wave bars. Kind 0 smooths the level and eases it into scale
 * factors for the wave and mic views. Kinds 1 and 2 report NaN or out-of-range samples, then clamp
 * them and zero quiet values before storing the level on the view.
 */
package com.velriria.funaudio.cosyvoice

import app.selretra.view.PipTimerView
import app.ui.HistoryDetailBinding
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.QaSearchPanelView
import com.velriria.funaudio.cosyvoice.ui.widgets.SoundWaveView

/** Runnable for post(Runnable): binds a component + a volume float and updates that component's volume display. */
// Build copy: kind 0 without the floating bubble's part (not in the build); the
// full file is in src/pending.
class VolumeUpdateTask(
    private val target: Any,
    private val volume: Float,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val service = target as FunAudioInputMethodService
                val currentVolume = volume
                val panel = service.voicePanel
                if (panel != null) {
                    val recording = panel.isRecordingState()
                    val controller = panel.voiceStateController
                    val binding = controller.binding
                    val waveView = binding.waveView as SoundWaveView
                    waveView.setVolume(currentVolume)
                    // When not recording, the wave view still gets the raw volume, but the scales
                    // keep their last values.
                    if (recording) {
                        var clamped = currentVolume.coerceIn(0f, 1f)
                        if (clamped <= 0.4f) {
                            // Samples at or below 0.4 count as silence before smoothing.
                            clamped = 0f
                        }
                        val previous = controller.smoothedLevel
                        // Rise faster than fall.
                        val weight = if (clamped > previous) 0.25f else 0.18f
                        // Exponential smoothing, for example previous 0 and sample 0.8 give 0.8 ×
                        // 0.25 = 0.2, then a silent sample gives 0.2 × 0.82 = 0.164.
                        val smoothed = clamped * weight + (1f - weight) * previous
                        controller.smoothedLevel = smoothed
                        val normalized =
                            if (smoothed <= 0.001f) 0f else ((smoothed - 0.4f) / 0.6f).coerceIn(0f, 1f)
                        // Squaring keeps the growth small at low levels and steep near full
                        // volume.
                        val eased = normalized * normalized
                        val waveScale = 0.25f * eased + 1f
                        waveView.scaleX = waveScale
                        waveView.scaleY = waveScale
                        val micScale = eased * 0.35f + 1f
                        val micView = binding.micImage
                        micView.scaleX = micScale
                        micView.scaleY = micScale
                    }
                    var level = 0f
                    val qaPanel = service.inputSession.activeSession?.qaPanel
                    if (qaPanel != null && qaPanel.state == QaSearchPanelView.State.RECORDING) {
                        qaPanel.waveView.setVolume(currentVolume)
                        // Volumes under 0.05 leave level at 0, so the mic stays at scale 1 and
                        // alpha 0.4.
                        if (!(currentVolume < 0.05f)) {
                            level = Math.min(1f, currentVolume)
                        }
                        // For example pulseStrength 1 and volume 0.5 give scale 1.175 and alpha
                        // 0.7.
                        val scale = qaPanel.pulseStrength * 0.35f * level + 1f
                        val micView = qaPanel.micView
                        micView.scaleX = scale
                        micView.scaleY = scale
                        micView.alpha = level * 0.6f + 0.4f
                    }
                }
            }
            1 -> {
                val waveform =
                    ((target as HistoryDetailBinding).pipView as PipTimerView).waveformView
                // An inactive waveform ignores the sample completely, without reporting invalid
                // input.
                if (waveform.active) {
                    var currentVolume = volume
                    if (currentVolume.isNaN()) {
                        waveform.reportInvalidVolume("invalid_volume", "NaN")
                        currentVolume = 0f
                    } else if (currentVolume < 0f || currentVolume > 1f) {
                        waveform.reportInvalidVolume("out_of_range", currentVolume.toString())
                        currentVolume = currentVolume.coerceIn(0f, 1f)
                    }
                    // For example 0.25 becomes 0, and 1.4 is reported, then clamped and stored as
                    // 1.
                    waveform.smoothedVolume = if (currentVolume <= 0.3f) 0f else currentVolume
                }
            }
            else -> {
                val activity = target as NewRecordActivity
                var currentVolume = volume
                // Samples are dropped unless the service is recording and the bars are active.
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
