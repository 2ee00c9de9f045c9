/*
 * Checks the return key of the keyboard on a field whose editor action is Send: it stays disabled
 * and sends nothing while the field is empty, and sends once committed text is in the field. A
 * second test checks the rule directly through ActionKeyboardUtils.isEnabled.
 */
package com.velriria.funaudio.cosyvoice

import android.view.inputmethod.EditorInfo
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReturnKeyTest {

    @Test
    fun onAnEmptySendFieldTheReturnKeyRestsUntilTheFieldHoldsText() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val kb = host.keyboard()
        // -1 marks that the listener never ran; otherwise it holds the action id the listener
        // received.
        var action = -1
        host.field.setOnEditorActionListener { _, id, _ -> action = id; true }
        assertFalse(kb.returnKeyEnabled)
        host.type("{↵}")
        assertEquals(-1, action)
        // While composing the key confirms; once committed the field holds text and the key sends.
        host.type("ni")
        assertTrue(kb.returnKeyEnabled)
        host.type("{↵}")
        assertEquals("ni", host.field.text.toString())
        assertTrue(kb.returnKeyEnabled)
        assertEquals(2, kb.returnKeyState)
        host.type("{↵}")
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
    }

    @Test
    fun onlyGoSearchAndSendRestOnAFieldKnownToBeEmpty() {
        // Passing false says the field is known to be empty; Search then rests, while null
        // (emptiness unknown) and Done stay enabled.
        assertFalse(ActionKeyboardUtils.isEnabled(EditorInfo.IME_ACTION_SEARCH, false))
        assertTrue(ActionKeyboardUtils.isEnabled(EditorInfo.IME_ACTION_SEARCH, null))
        assertTrue(ActionKeyboardUtils.isEnabled(EditorInfo.IME_ACTION_DONE, false))
    }
}
