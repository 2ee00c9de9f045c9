/*
 * Checks how stored user keyboards become tabs and how the layouts behave: tab order and language
 * switching, the nine-key layout with its reading sidebar, the number keys' symbol sidebar, and
 * Japanese data installed on demand. Preferences are written before bind() because the service
 * reads keyboards, layouts and sidebar symbols when it starts. T9SidebarSymbols.cache is cleared
 * after each write so the new symbols are read. Engine state is read through KeyboardEngine with
 * the session id of the service's input session.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.view.children
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyListView
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView
import host.ImeHost
import java.io.File
import org.json.JSONArray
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
        // There are three keyboards, the French one with an azerty layout. The strip shows one tab
        // per keyboard, then a trailing tab with an empty label.
        AppPreferences.saveUserKeyboards(context, listOf(UserKeyboard("en", "qwerty", ""), UserKeyboard("zh", "qwerty", ""),
            UserKeyboard("fr", "azerty", "")))
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        val strip = service.voicePanel!!.sharedModeTabSwitcher
        assertEquals(listOf("EN", "拼", "FR", ""), strip.tabs.map { it.label })
        // The first keyboard is the one in use: English words go in as typed.
        host.type("hi ")
        assertEquals("hi ", host.field.text.toString())
        host.type("{tab:拼}nihao")
        assertEquals(1, strip.selectedTab)
        // Once the 拼 tab is selected, the typed letters compose instead of being committed, and
        // the candidate bar offers 你 for nihao.
        assertTrue(ImeHost.find(host.inputView, SelfDrawCandidateView::class.java).candidates.contains("你"))
        host.type("{tab:FR}")
        // Switching to FR selects the "french" schema and also stores azerty as the current
        // keyboard layout.
        assertEquals("french", KeyboardEngine.getCurrentSchema(service.inputSession.delegate.sessionId))
        assertEquals("azerty", AppPreferences.getKeyboardLayout(context))
    }

    /** Taps the sidebar's row of this text. */
    private fun tapSidebar(sidebar: KeyListView, text: String) {
        // Rows are the TextViews inside the list's first child. first throws if no row has the
        // text, which fails the test.
        val row = (sidebar.getChildAt(0) as ViewGroup).children.first { (it as TextView).text == text }
        ImeHost.tap(row, row.width / 2f, row.height / 2f)
    }

    @Test
    fun nineKeysTypePinyinFromDigits() {
        // The 9 keys and their sidebar's symbols as the settings screens store them.
        AppPreferences.setChineseKeyboardLayoutOnly(context, "t9")
        T9SidebarSymbols.saveSymbolsPref(context, SidebarSymbolType.PINYIN, JSONArray(listOf("@", "#")).toString())
        // The cache is cleared so the symbols just saved are read, not ones kept from an earlier
        // test.
        T9SidebarSymbols.cache.clear()
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        assertEquals(InputMode.T9, service.inputMode)
        assertEquals(KeyboardView2.LAYOUT_T9, host.keyboard().layoutKind)
        val sidebar = ImeHost.find(host.inputView, KeyListView::class.java)
        assertEquals(View.VISIBLE, sidebar.visibility)
        // Before anything is typed, the sidebar shows the saved symbols.
        assertEquals(listOf("@", "#"), sidebar.items)
        // A finger's tap on the fresh keyboard reaches the sidebar laid over its keys.
        host.type("{#}")
        assertEquals("#", host.field.text.toString())
        // n-i-h-a-o on the 9 keys: 6 4 4 2 6, spelled as readings.
        host.type("nihao")
        val sessionId = service.inputSession.delegate.sessionId
        // getInput gives the digits, then " → " and what they are read as. Only the digits are
        // compared.
        assertEquals("64426", KeyboardEngine.getInput(sessionId).substringBefore(" → "))
        // With digits pending, the sidebar lists readings instead of symbols. The leading 6 4 can
        // be read as "mi" or "ni".
        assertTrue(sidebar.items.containsAll(listOf("mi", "ni")))
        // Picking the reading "ni" for the first digits narrows the characters to it.
        tapSidebar(sidebar, "ni")
        val bar = ImeHost.find(host.inputView, SelfDrawCandidateView::class.java)
        assertTrue(bar.candidates.contains("你"))
        assertFalse(bar.candidates.contains("米"))
        service.inputSession.pickCandidate("你")
        // Picking 你 after "#" puts "#你" at the start of the field. Only the first two characters
        // are compared.
        assertEquals("#你", host.field.text.toString().substring(0, 2))
        // The 123 key leaves the 9 keys for the numbers, abc comes back to them.
        host.type("{↵}{123}")
        // After ↵, the 123 key swaps to the number layout, and abc brings back the nine keys with
        // their sidebar visible again.
        assertEquals(KeyboardView2.LAYOUT_NUMBER, host.keyboard().layoutKind)
        host.type("{abc}")
        assertEquals(KeyboardView2.LAYOUT_T9, host.keyboard().layoutKind)
        assertEquals(View.VISIBLE, sidebar.visibility)
    }

    @Test
    fun theNumberKeysShowTheNumberSidebarSymbols() {
        T9SidebarSymbols.saveSymbolsPref(context, SidebarSymbolType.NUMBER, JSONArray(listOf("%", "+")).toString())
        T9SidebarSymbols.cache.clear()
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        val sidebar = ImeHost.find(host.inputView, KeyListView::class.java)
        host.type("{123}")
        // The 123 key sets NUMBER mode and shows the number symbols in the sidebar.
        assertEquals(InputMode.NUMBER, service.inputMode)
        assertEquals(View.VISIBLE, sidebar.visibility)
        assertEquals(listOf("%", "+"), sidebar.items)
        host.type("5")
        tapSidebar(sidebar, "%")
        assertEquals("5%", host.field.text.toString())
        // Tapping a symbol commits it after the "5", and the list stays as it was.
        assertEquals(listOf("%", "+"), sidebar.items)
        host.type("{abc}")
        assertEquals(InputMode.QWERTY, service.inputMode)
        // In QWERTY mode the sidebar is hidden.
        assertEquals(View.GONE, sidebar.visibility)
    }

    @Test
    fun theJapaneseTabInstallsItsDataOnDemandAndAgainWhenAFileChanged() {
        // An engine set up in an earlier test keeps that test's files directory.
        KeyboardEngine.finalize()
        AppPreferences.saveUserKeyboards(context, listOf(UserKeyboard("zh", "qwerty", ""), UserKeyboard("ja", "romaji", "")))
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        // The Japanese data is published to dawg/shared under the files directory.
        val shared = File(context.filesDir, "dawg/shared")
        // The engine's setup leaves the Japanese resources in the assets until they are needed.
        assertFalse(File(shared, "japanese.dawg").exists())
        host.type("{tab:あ}")
        assertEquals("japanese", KeyboardEngine.getCurrentSchema(service.inputSession.delegate.sessionId))
        // Each file in JapaneseDataInstaller.baseResourceFiles must match its asset under
        // dawg-data. A version stamp file is written alongside.
        for (name in JapaneseDataInstaller.baseResourceFiles) {
            assertEquals(String(context.assets.open("dawg-data/$name").readBytes()), File(shared, name).readText())
        }
        assertTrue(File(shared, ".japanese_data_version").exists())
        // A published file that changed no longer matches its stamp: the next switch installs it again.
        File(shared, "japanese.dawg").writeText("changed")
        // Switching away and back to あ runs the check again. Afterwards the changed file equals
        // its asset once more.
        host.type("{tab:拼}{tab:あ}")
        assertEquals(String(context.assets.open("dawg-data/japanese.dawg").readBytes()), File(shared, "japanese.dawg").readText())
    }
}
