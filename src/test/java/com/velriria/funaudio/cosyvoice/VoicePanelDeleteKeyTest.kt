/*
 * Checks the keyboard's delete key, driven by ImeHost's {delswipe:dy} token, where dy is the
 * vertical travel before release. A travel of zero is a plain tap that deletes one character, and
 * a short upward travel is ignored. A long upward travel clears the text before the caret and
 * keeps it in the service's deleteSnapshot. Over a fresh voice result, the upward swipe undoes the
 * result and a downward swipe restores it.
 */
package com.velriria.funaudio.cosyvoice

import android.view.inputmethod.EditorInfo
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

@RunWith(RobolectricTestRunner::class)
class VoicePanelDeleteKeyTest {

    private fun bind() = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)

    @Test
    fun aTapDeletesAndASwipeUpOverTheCapsuleClearsTheTextBeforeTheCaret() {
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        host.field.setText("abc")
        // The caret is at the end, so the tap removes the last character and "abc" becomes "ab".
        host.field.setSelection(3)
        host.type("{delswipe:0}")
        assertEquals("ab", host.field.text.toString())
        // Released short of the capsule, the swipe does nothing.
        host.type("{delswipe:-24}")
        assertEquals("ab", host.field.text.toString())
        host.type("{delswipe:-80}")
        assertEquals("", host.field.text.toString())
        // The cleared "ab" is kept as the snapshot, and validateDeleteSnapshotHost must report it
        // as valid.
        assertEquals("ab", service.deleteSnapshot.toString())
        assertTrue(service.validateDeleteSnapshotHost())
    }

    @Test
    fun overAVoiceResultTheSwipeUpUndoesItAndTheSwipeDownRedoesIt() {
        val host = bind()
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        VoiceTap.dictate(host, Microphone.play(RuntimeEnvironment.getApplication(), wav))
        val text = host.field.text.toString()
        assertTrue(text.isNotEmpty())
        host.type("{delswipe:-80}")
        // The undo moves the panel to UNDO, and the redo returns it to COMPLETED with the same
        // text.
        assertEquals(PanelState.UNDO, panel.panelState)
        assertEquals("", host.field.text.toString())
        host.type("{delswipe:80}")
        assertEquals(PanelState.COMPLETED, panel.panelState)
        assertEquals(text, host.field.text.toString())
    }
}
