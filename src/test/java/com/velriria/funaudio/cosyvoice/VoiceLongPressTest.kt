/*
 * Exercises press-and-hold recording on the voice panel. Holding past the long-press timeout
 * records and releasing commits, while moving the finger over the LongPressOverlayView's zones
 * switches between cancel, translation and lock. Touches go to voiceArea through VoiceTap.press,
 * and zone() turns a zone's points into screen coordinates for the moves. The last test uses
 * Microphone.steady and a set amplitude to check the wave's volume and the microphone image's
 * scale as the level changes and when the round ends.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.widgets.LongPressOverlayView
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState
import host.ImeHost
import host.Microphone
import host.VoiceTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceLongPressTest {

    private val wav: String get() = javaClass.getResource("/audio/one_two_three.wav")!!.path

    private fun hostAndPanel(): Pair<ImeHost, VoiceInputPanelView> {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        // The wav is queued as microphone input before any hold starts.
        Microphone.play(RuntimeEnvironment.getApplication(), wav)
        return host to (host.service as FunAudioInputMethodService).voicePanel!!
    }

    private fun startHold(panel: VoiceInputPanelView) {
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_DOWN, 10f, 10f)
        // Waiting 100 ms beyond the system long-press timeout turns the press into a hold.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) // the zones are laid out
    }

    /** The screen point of zone [i]'s middle (0 cancel, 1 translation, 2 lock). */
    private fun zone(panel: VoiceInputPanelView, i: Int): FloatArray {
        val overlay = ImeHost.find(panel, LongPressOverlayView::class.java)
        val at = IntArray(2)
        overlay.getLocationOnScreen(at)
        val p = overlay.zonePolicy.zones[i].points
        // The zone's points are taken as two corners relative to the overlay: x is the mean of
        // entries 0 and 2 and y of entries 1 and 3, both shifted by the overlay's screen position.
        return floatArrayOf(at[0] + (p[0] + p[2]) / 2, at[1] + (p[1] + p[3]) / 2)
    }

    private fun move(panel: VoiceInputPanelView, point: FloatArray) =
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_MOVE, point[0], point[1])

    @Test
    fun holdRecordsReleaseCommitsAndTheResultIsUndoneAndRedone() {
        val (host, panel) = hostAndPanel()
        startHold(panel)
        assertEquals(PanelState.LONG_PRESS_RECORDING, panel.panelState)
        Microphone.run(3200)
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_UP, 10f, 10f)
        VoiceTap.awaitResult(panel)
        val text = host.field.text.toString()
        assertEquals(PanelState.COMPLETED, panel.panelState)
        assertTrue(text.isNotEmpty())
        // The undo button toggles: the first click undoes the result and empties the field, and
        // the second redoes it.
        panel.binding.undoButton.performClick()
        assertEquals(PanelState.UNDO, panel.panelState)
        assertEquals("", host.field.text.toString())
        panel.binding.undoButton.performClick()
        assertEquals(PanelState.COMPLETED, panel.panelState)
        assertEquals(text, host.field.text.toString())
    }

    @Test
    fun theFingerPicksTheZoneAndLockKeepsRecording() {
        val (_, panel) = hostAndPanel()
        startHold(panel)
        assertEquals(PanelState.LONG_PRESS_RECORDING, panel.panelState)
        move(panel, zone(panel, 0))
        assertEquals(PanelState.LONG_PRESS_CANCEL, panel.panelState)
        move(panel, zone(panel, 1))
        assertEquals(PanelState.LONG_PRESS_TRANSLATION, panel.panelState)
        // Between the zones the press records on.
        val a = zone(panel, 0)
        val b = zone(panel, 2)
        // The point halfway in x between the cancel and lock centres, at cancel's height, lies in
        // no zone.
        move(panel, floatArrayOf((a[0] + b[0]) / 2, a[1]))
        assertEquals(PanelState.LONG_PRESS_RECORDING, panel.panelState)
        move(panel, b)
        assertEquals(PanelState.LONG_PRESS_LOCK, panel.panelState)
        // Released over lock, recording goes on hands-free until a tap stops it.
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_UP, b[0], b[1])
        assertEquals(PanelState.RECORDING, panel.panelState)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        VoiceTap.awaitResult(panel)
        assertEquals(PanelState.COMPLETED, panel.panelState)
    }

    @Test
    fun releasedOverCancelNothingIsCommitted() {
        val (host, panel) = hostAndPanel()
        startHold(panel)
        Microphone.run(3200)
        val cancel = zone(panel, 0)
        move(panel, cancel)
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_UP, cancel[0], cancel[1])
        assertEquals(PanelState.IDLE, panel.panelState)
        // Capture runs 2 s more after the cancel, so any late result would have reached the field
        // or the history by the checks below.
        Microphone.run(2000)
        assertEquals("", host.field.text.toString())
        assertEquals(0, HistoryManager.query(1, 0).size)
        // The cancelled round holds no session: the next tap records.
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        assertEquals(PanelState.RECORDING, panel.panelState)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        VoiceTap.awaitResult(panel)
    }

    /** Runs the main looper until the capture thread's levels show [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // Up to 1000 rounds, each moving the main looper 16 ms and sleeping 10 ms for the capture
        // thread, before the test fails.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("the microphone's level never reached the wave")
    }

    @Test
    fun theWaveFollowsTheRecordingsVolumeAndRestsWhenTheRoundEnds() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        val wave = panel.binding.waveView
        Microphone.steady(RuntimeEnvironment.getApplication())
        startHold(panel)
        // Half full scale is -6 dB: (60 - 6.02) / 57 of the wave's height; the microphone grows with it.
        Microphone.amplitude = 16384
        idleUntil { wave.volume > 0f && panel.binding.micImage.scaleX > 1f }
        assertEquals(0.947f, wave.volume, 0.001f)
        Microphone.amplitude = 0
        // A zero amplitude must bring the wave back to 0 before the level is raised again ahead of
        // the cancel.
        idleUntil { wave.volume == 0f }
        Microphone.amplitude = 16384
        idleUntil { wave.volume > 0f }
        val cancel = zone(panel, 0)
        move(panel, cancel)
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_UP, cancel[0], cancel[1])
        assertEquals(PanelState.IDLE, panel.panelState)
        // Ending the round, here by cancel, sets the wave back to 0 and the microphone image's
        // scale back to 1.
        assertEquals(0f, wave.volume)
        assertEquals(1f, panel.binding.micImage.scaleX)
    }
}
