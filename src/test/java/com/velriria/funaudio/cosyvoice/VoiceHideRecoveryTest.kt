/*
 * Checks what happens to a voice recording when the keyboard window is hidden. Within a 3 s grace
 * it keeps recording and can still finish with words. Past the grace the recording ends, nothing
 * is committed, and the coordinator's session state moves to the PROMPT phase. record() starts
 * each round from the voice page, and theGraceRule drives VoiceHideRecoveryState.tick directly.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState
import host.ImeHost
import host.Microphone
import host.VoiceTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceHideRecoveryTest {

    /**
     * The clip length from Microphone.play, kept so a test can run capture past the end of the
     * clip.
     */
    private var audioMs = 0L

    /** The keyboard on the voice page records the wav played as the microphone. */
    private fun record(): Pair<ImeHost, VoiceCoordinator> {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.voicePage()
        audioMs = Microphone.play(RuntimeEnvironment.getApplication(), javaClass.getResource("/audio/one_two_three.wav")!!.path)
        val service = host.service as FunAudioInputMethodService
        ImeHost.tap(service.voicePanel!!.binding.voiceArea, 10f, 10f)
        assertEquals(PanelState.RECORDING, service.voicePanel!!.panelState)
        // The active session's VoiceCoordinator is returned, so the tests can read its recording
        // flag and session state.
        return host to service.inputSession.activeSession!!
    }

    @Test
    fun hiddenPastTheGraceTheRecordingEndsAndIsKeptForRecovery() {
        val (host, coordinator) = record()
        val service = host.service as FunAudioInputMethodService
        service.onWindowHidden()
        // At 2.9 s the 3 s grace has not run out; 200 ms more passes it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900))
        assertTrue(coordinator.recording)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertFalse(coordinator.recording)
        assertEquals(PanelState.IDLE, service.voicePanel!!.panelState)
        assertEquals(VoiceHideRecovery.Phase.PROMPT, coordinator.sessionState.phase)
        assertEquals("", host.field.text.toString())
    }

    @Test
    fun shownAgainWithinTheGraceTheRoundGoesOnToItsWords() {
        val (host, coordinator) = record()
        val service = host.service as FunAudioInputMethodService
        service.onWindowHidden()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        service.onWindowShown()
        // Shown again after 2 s, within the grace, capture runs 2 s past the clip before the
        // stopping tap.
        Microphone.run(audioMs + 2000)
        assertTrue(coordinator.recording)
        ImeHost.tap(service.voicePanel!!.binding.voiceArea, 10f, 10f)
        VoiceTap.awaitResult(service.voicePanel)
        assertTrue(host.field.text.isNotEmpty())
    }

    @Test
    fun theGraceRule() {
        val state = VoiceHideRecoveryState()
        state.reset()
        // A recording for a host gets 3 s once; without a host (or outside a recording) there is none.
        state.phase = VoiceHideRecovery.Phase.RECORDING
        state.lastText = "host.app"
        // The first tick at 10 000 sets the deadline to 10 000 + 3000 = 13 000; a later tick at 11
        // 000 keeps it, so the grace is granted once per recording.
        assertTrue(state.tick(10_000))
        assertEquals(13_000, state.deadline)
        assertTrue(state.tick(11_000))
        assertEquals(13_000, state.deadline)
        state.reset()
        state.phase = VoiceHideRecovery.Phase.RECORDING
        // With no lastText set after the reset, tick returns false and drops the phase to IDLE.
        assertFalse(state.tick(10_000))
        assertEquals(VoiceHideRecovery.Phase.IDLE, state.phase)
    }
}
