package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState
import host.ImeHost
import host.Microphone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceDictationTest {

    private val wav: String get() = javaClass.getResource("/audio/one_two_three.wav")!!.path

    @Test
    fun tapRecordsTapStopsAndTheWordsAreCommitted() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        val button = panel.binding.voiceArea
        assertEquals(PanelState.IDLE, panel.panelState)
        val audioMs = Microphone.play(RuntimeEnvironment.getApplication(), wav)
        ImeHost.tap(button, 10f, 10f)
        assertEquals(PanelState.RECORDING, panel.panelState)
        Microphone.run(audioMs + 1000)
        ImeHost.tap(button, 10f, 10f)
        assertEquals(PanelState.PROCESSING, panel.panelState)
        // A tap while the words are recognised starts no second round.
        ImeHost.tap(button, 10f, 10f)
        assertEquals(PanelState.PROCESSING, panel.panelState)
        for (i in 0 until 300) {
            if (panel.panelState == PanelState.COMPLETED) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(PanelState.COMPLETED, panel.panelState)
        val text = host.field.text.toString()
        assertTrue(text.isNotEmpty())
        // The round is stored in the history, as the History tab reads it.
        assertEquals(text, HistoryManager.query(1, 0)[0].text)
    }

    @Test
    fun withoutTheMicrophoneTheStartIsRefusedAndThePanelRests() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        assertEquals(PanelState.IDLE, panel.panelState)
        assertEquals("Voice recognition could not start", panel.binding.statusText.text.toString())
        // The refused start holds no session: once allowed, the next tap records.
        Microphone.play(RuntimeEnvironment.getApplication(), wav)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        assertEquals(PanelState.RECORDING, panel.panelState)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
    }
}
