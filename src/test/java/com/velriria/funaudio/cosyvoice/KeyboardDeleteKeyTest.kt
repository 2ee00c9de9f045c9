/*
 * Checks both delete keys. On the keyboard, a vertical swipe on the delete key clears the field
 * into the service's deleteSnapshot, and a swipe down puts the snapshot back. On the voice panel,
 * a tap on its delete key removes one letter from the composition, and typing continues that same
 * composition.
 */
package com.velriria.funaudio.cosyvoice

import android.view.inputmethod.EditorInfo
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardDeleteKeyTest {

    private fun bind() = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)

    @Test
    fun aSwipeUpOnTheKeyboardsDeleteKeyClearsAndASwipeDownRestores() {
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        // After {中/英} the field holds the typed text exactly, so every later assertion compares
        // against "hello world ".
        host.type("{中/英}hello world ")
        // Released short of the capsule, or down with nothing to restore, the swipe does nothing.
        host.type("{kbdelswipe:-24}{kbdelswipe:80}")
        assertEquals("hello world ", host.field.text.toString())
        assertNull(service.deleteSnapshot)
        // An upward swipe of 80 goes far enough: the field empties and the cleared text is kept as
        // the snapshot.
        host.type("{kbdelswipe:-80}")
        assertEquals("", host.field.text.toString())
        assertEquals("hello world ", service.deleteSnapshot.toString())
        // A downward swipe with a snapshot present writes it back into the field.
        host.type("{kbdelswipe:80}")
        assertEquals("hello world ", host.field.text.toString())
        // A swipe of 0 acts as a plain tap and deletes one character, here the trailing space.
        host.type("{kbdelswipe:0}")
        assertEquals("hello world", host.field.text.toString())
    }

    @Test
    fun aTapOnTheVoicePanelsDeleteKeyDeletesFromTheComposition() {
        val host = bind()
        // {delswipe:0} is a tap on the voice panel's delete key. "nihao" becomes "niha", and the
        // next "o" makes it "nihao" again.
        host.type("nihao{delswipe:0}")
        assertEquals("niha", host.field.text.toString())
        host.type("o")
        assertEquals("nihao", host.field.text.toString())
    }
}
