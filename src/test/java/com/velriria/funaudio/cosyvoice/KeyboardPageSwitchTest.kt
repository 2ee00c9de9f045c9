/*
 * Checks switching between the voice page and the keyboard page through the mode tabs. The service
 * keeps three pieces of state in step: inputMode, the selected tab, and textTab, the keyboard tab
 * chosen last, which is where leaving voice returns. Voice mode also carries over when
 * onStartInputView starts the keyboard on a new field.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardPageSwitchTest {

    private fun bind() = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)

    @Test
    fun theVoiceTabShowsTheVoicePanelAndAKeyboardTabBringsTheKeysBack() {
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        val panel = service.voicePanel!!
        val container = service.keyboardContainer!!
        // The keyboard page first: the candidate bar and the keys, the voice panel out of sight.
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, container.keyboardFrame!!.visibility)
        host.type("{tab:voice}")
        assertEquals(InputMode.VOICE, service.inputMode)
        assertEquals(View.VISIBLE, panel.visibility)
        assertEquals(View.GONE, container.keyboardFrame!!.visibility)
        // The voice page hides both the keys and the candidate bar, not just the keys.
        assertEquals(View.GONE, container.candidateBar!!.visibility)
        host.type("{tab:EN}")
        assertEquals(InputMode.QWERTY, service.inputMode)
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, container.keyboardFrame!!.visibility)
        assertEquals(View.VISIBLE, container.candidateBar!!.visibility)
        // Text typed after coming back shows that the keys take input again.
        host.type("hi ")
        assertEquals("hi ", host.field.text.toString())
    }

    @Test
    fun theVoiceTabFollowsTheKeyboardsAndTheLastKeyboardIsKeptForTheWayBack() {
        AppPreferences.saveUserKeyboards(RuntimeEnvironment.getApplication(),
            listOf(UserKeyboard("en", "qwerty", ""), UserKeyboard("zh", "qwerty", "")))
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        val strip = service.voicePanel!!.sharedModeTabSwitcher
        // With two keyboards the voice tab has index 2, right after them.
        assertEquals(2, service.getVoiceModeIndex())
        assertTrue(strip.tabs[2].isVoice)
        host.type("{tab:拼}{tab:voice}")
        assertEquals(2, strip.selectedTab)
        // The voice tab is never the text tab: the keyboard chosen last stays the one to return to.
        assertEquals(1, strip.textTab)
        // applyModeTabs(QWERTY) selects textTab, here 1, rather than the first tab.
        service.applyModeTabs(InputMode.QWERTY)
        assertEquals(1, strip.selectedTab)
        // The voice page stays for the next field the keyboard starts on.
        service.applyModeTabs(InputMode.VOICE)
        // A fresh EditorInfo stands for a new field. The service stays in VOICE and keeps the
        // voice panel visible.
        service.onStartInputView(EditorInfo(), false)
        assertEquals(InputMode.VOICE, service.inputMode)
        assertEquals(View.VISIBLE, service.voicePanel!!.visibility)
    }
}
