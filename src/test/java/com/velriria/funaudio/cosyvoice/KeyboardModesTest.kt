package com.velriria.funaudio.cosyvoice

import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KeyboardModesTest {

    private val context get() = RuntimeEnvironment.getApplication()

    private fun bind() = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)

    @Test
    fun tabsFollowTheStoredKeyboardsAndSwitchLanguages() {
        AppPreferences.saveUserKeyboards(context, listOf(UserKeyboard("en", "qwerty", ""), UserKeyboard("zh", "qwerty", ""),
            UserKeyboard("fr", "azerty", "")))
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        val strip = service.modeTabSwitcher!!
        assertEquals(listOf("EN", "拼", "FR"), strip.tabs.map { it.label })
        // The first keyboard is the one in use: English words go in as typed.
        host.type("hi ")
        assertEquals("hi ", host.field.text.toString())
        host.type("{tab:拼}nihao")
        assertEquals(1, strip.selectedTab)
        assertTrue(ImeHost.find(host.inputView, SelfDrawCandidateView::class.java).candidates.contains("你"))
        host.type("{tab:FR}")
        assertEquals("french", KeyboardEngine.getCurrentSchema(service.inputSession.delegate.sessionId))
        assertEquals("azerty", AppPreferences.getKeyboardLayout(context))
    }

    @Test
    fun nineKeysTypePinyinFromDigits() {
        AppPreferences.setChineseKeyboardLayoutOnly(context, "t9")
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        assertEquals(InputMode.T9, service.inputMode)
        assertEquals(KeyboardView2.LAYOUT_T9, host.keyboard().layoutKind)
        // n-i-h-a-o on the 9 keys: 6 4 4 2 6, spelled as readings.
        host.type("nihao")
        val sessionId = service.inputSession.delegate.sessionId
        assertEquals("64426", KeyboardEngine.getInput(sessionId).substringBefore(" → "))
        assertTrue(KeyboardEngine.getT9PrefixSegments(sessionId).containsAll(listOf("mi", "ni")))
        // Picking the reading "ni" for the first digits narrows the characters to it.
        service.inputSession.selectPinyin("ni")
        val bar = ImeHost.find(host.inputView, SelfDrawCandidateView::class.java)
        assertTrue(bar.candidates.contains("你"))
        assertFalse(bar.candidates.contains("米"))
        service.inputSession.pickCandidate("你")
        assertEquals("你", host.field.text.toString().substring(0, 1))
        // The 123 key leaves the 9 keys for the numbers, abc comes back to them.
        host.type("{↵}{123}")
        assertEquals(KeyboardView2.LAYOUT_NUMBER, host.keyboard().layoutKind)
        host.type("{abc}")
        assertEquals(KeyboardView2.LAYOUT_T9, host.keyboard().layoutKind)
    }
}
