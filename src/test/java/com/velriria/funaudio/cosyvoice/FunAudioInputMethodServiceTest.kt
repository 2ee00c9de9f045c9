/*
 * Binds the input method service to an ImeHost field whose editor action is SEND and types key
 * scripts into it: plain letters, plus braced commands for keys such as {中/英}, {⇧}, {⌫} and {↵},
 * for layouts, for holds and for space-bar swipes. The tests check the field's text, the caret
 * position, the keyboard's state and the candidate bar's list, read from the SelfDrawCandidateView
 * found under the input view. Pinyin is composed inside the field, so the field shows the raw
 * letters until a candidate commits. Other tests cover hot words, keys typed before an engine
 * session exists, and how the system finds the service.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Intent
import android.content.pm.PackageManager
import android.view.inputmethod.InputMethod
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import app.support.InputMethodUtils
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyboardView2
import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView
import com.velriria.funaudio.cosyvoice.ui.keyboard.ShiftState
import host.ImeHost
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FunAudioInputMethodServiceTest {

    private fun bind() = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)

    private fun ImeHost.text() = field.text.toString()

    @Test
    fun pinyinComposesAndCandidatesCommit() {
        val host = bind()
        host.type("nihao")
        assertEquals("nihao", host.text())
        val bar = ImeHost.find(host.inputView, SelfDrawCandidateView::class.java)
        // The first candidate is the sentence for the whole reading, two characters for ni hao.
        val sentence = bar.candidates[0]
        assertEquals(2, sentence.length)
        assertTrue(bar.candidates.contains("你"))
        // Tapping the first candidate commits it in place of the composition.
        ImeHost.tap(bar, (bar.itemPositions[0] + bar.itemPositions[1]) / 2, bar.height / 2f)
        assertEquals(sentence, host.text())
        // The space bar commits the first candidate; a single syllable's are its characters.
        host.type("ni ")
        // "ni" and a space commit one character, so the field holds the 2 earlier characters plus
        // 1, and the bar empties.
        assertEquals(2 + 1, host.text().length)
        assertTrue(bar.candidates.isEmpty())
    }

    @Test
    fun pinyinCandidatesComeCommonestFirst() {
        val host = bind()
        host.type("nihao")
        // The dictionary's word of the reading, then the first syllable's commonest character.
        assertEquals(listOf("你好", "你"), ImeHost.find(host.inputView, SelfDrawCandidateView::class.java).candidates.take(2))
    }

    @Test
    fun keysTypedBeforeTheSessionReplay() {
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        service.inputSession.delegate.destroy()
        // The engine's thread is held busy so the keys come before the new session.
        val busy = CountDownLatch(1)
        FunAudioInputMethodService.ioExecutor.execute { busy.await() }
        service.onStartInput(EditorInfo(), true)
        host.type("ni")
        // Until the new session exists, the keys are only queued in pendingKeys in typing order;
        // counting down and idling lets the session start and replay them into the field.
        assertEquals(listOf('n', 'i'), service.inputSession.pendingKeys)
        busy.countDown()
        ImeHost.idle()
        assertTrue(service.inputSession.pendingKeys.isEmpty())
        assertEquals("ni", host.text())
    }

    @Test
    fun englishTypesWordsAndSpaces() {
        val host = bind()
        host.type("{中/英}Hello world")
        assertEquals("Hello world", host.text())
    }

    @Test
    fun shiftTapsDoubleTapAndCaps() {
        val host = bind()
        val kb = host.keyboard()
        // One shift capitalises only the next letter (A, then b); a double shift locks caps for C
        // and D, and one more shift returns to lowercase for e.
        host.type("{中/英}{⇧}ab")
        assertEquals("Ab", host.text())
        host.type("{⇧}{⇧}")
        assertEquals(ShiftState.CAPS_LOCK, kb.shiftState)
        host.type("cd{⇧}e")
        assertEquals("AbCDe", host.text())
        assertEquals(ShiftState.LOWERCASE, kb.shiftState)
        // A held shift key locks caps, and held again unlocks it; its release is no tap.
        host.type("{hold:⇧}f")
        assertEquals(ShiftState.CAPS_LOCK, kb.shiftState)
        // Traced: f, typed under the lock, gives F; g, typed after the second hold, stays
        // lowercase.
        host.type("{hold:⇧}g")
        assertEquals("AbCDeFg", host.text())
    }

    @Test
    fun spaceSwipeMovesTheCaretAfterCommittingTheComposition() {
        val host = bind()
        host.type("{中/英}abc d")
        // {swipe:-3} moves the caret three places left, from 5 to 2; {swipe:9} moves right but
        // stops at the text's end, 5.
        host.type("{swipe:-3}")
        assertEquals("abc d", host.text())
        assertEquals(2, host.field.selectionEnd)
        host.type("{swipe:9}")
        assertEquals("abc d", host.text())
        assertEquals(5, host.field.selectionEnd)
    }

    @Test
    fun spaceSwipeUpAndDownSendsArrowKeys() {
        val host = bind()
        host.type("{中/英}abc d")
        // A vertical swipe of -2 sends up arrows, which here put the caret at 0; down arrows bring
        // it back to the end, 5.
        host.type("{swipe:0,-2}")
        assertEquals(0, host.field.selectionEnd)
        host.type("{swipe:0,2}")
        assertEquals("abc d", host.text())
        assertEquals(5, host.field.selectionEnd)
    }

    @Test
    fun deleteAndEnterActOnTheCompositionFirst() {
        val host = bind()
        var action = -1
        host.field.setOnEditorActionListener { _, id, _ -> action = id; true }
        // With nih composing, ⌫ removes h and ↵ commits ni as letters without firing the editor
        // action; the next ⌫ deletes committed text, and only ↵ with no composition sends
        // IME_ACTION_SEND.
        host.type("nih{⌫}{↵}")
        assertEquals("ni", host.text())
        host.type("{⌫}")
        assertEquals("n", host.text())
        assertEquals(-1, action)
        host.type("{↵}")
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
    }

    @Test
    fun numberAndSymbolLayoutsCommitTheirKeys() {
        val host = bind()
        // Each layout key commits its key: 1 on numbers, + on symbols, 2 back on numbers, then a
        // after abc returns to QWERTY.
        host.type("{123}1{#+=}+{123}2{abc}a")
        assertEquals("1+2a", host.text())
        assertEquals(KeyboardView2.LAYOUT_QWERTY, host.keyboard().layoutKind)
    }

    @Test
    fun enterKeyShowsTheEditorActionOrConfirm() {
        val host = bind()
        val kb = host.keyboard()
        // The return key shows the field's action, shows Confirm while a composition is open, and
        // shows the action again once ↵ commits.
        assertEquals("Send", kb.returnKeyLabel)
        host.type("ni")
        assertEquals("Confirm", kb.returnKeyLabel)
        host.type("{↵}")
        assertEquals("Send", kb.returnKeyLabel)
        // IME_FLAG_NO_ENTER_ACTION resolves to a plain enter label even though SEARCH is set; GO
        // resolves to its own label.
        val noAction = EditorInfo.IME_ACTION_SEARCH or EditorInfo.IME_FLAG_NO_ENTER_ACTION
        assertEquals(R.string.return_key_enter, ActionKeyboardUtils.getLabelRes(ActionKeyboardUtils.resolveEditorAction(host.service, noAction)))
        assertEquals(R.string.return_key_go, ActionKeyboardUtils.getLabelRes(ActionKeyboardUtils.resolveEditorAction(host.service, EditorInfo.IME_ACTION_GO)))
    }

    @Test
    fun longPressOnACandidateAddsAHotWord() {
        val host = bind()
        host.type("nihao")
        val bar = ImeHost.find(host.inputView, SelfDrawCandidateView::class.java)
        val word = bar.candidates[0]
        // A long press leaves nihao uncommitted in the field and saves the first candidate as a
        // hot word; the list that getHotwordsAsync gives for "all" must contain it.
        ImeHost.longPress(bar, (bar.itemPositions[0] + bar.itemPositions[1]) / 2, bar.height / 2f)
        ImeHost.idle()
        assertEquals("nihao", host.text())
        assertEquals(host.service.getString(R.string.keyboard_hotword_added), ShadowToast.getTextOfLatestToast())
        var words = emptyList<String>()
        HotwordManager.getHotwordsAsync("all") { _, data, _ -> words = data.map { it.word } }
        assertTrue(words.contains(word))
    }

    @Test
    fun enabledInTheSystemTheServiceIsFoundAsThisAppsKeyboard() {
        val app = RuntimeEnvironment.getApplication()
        // The manifest's service is found by the input method intent and must require
        // BIND_INPUT_METHOD and declare more than one subtype.
        val services = app.packageManager.queryIntentServices(Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA)
        val info = InputMethodInfo(app, services.single { it.serviceInfo.name == InputMethodUtils.SERVICE_CLASS_NAME })
        assertEquals(android.Manifest.permission.BIND_INPUT_METHOD, info.serviceInfo.permission)
        assertTrue(info.subtypeCount > 1)
        // isInputMethodEnabled turns true only once the shadow InputMethodManager lists the
        // service as enabled.
        assertFalse(InputMethodUtils.isInputMethodEnabled(app))
        val imm = app.getSystemService(InputMethodManager::class.java)
        Shadows.shadowOf(imm).setEnabledInputMethodInfoList(listOf(info))
        assertTrue(InputMethodUtils.isInputMethodEnabled(app))
    }
}
