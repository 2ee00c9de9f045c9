/*
 * Exercises the page for a finished dictation round, opened from the voice panel's
 * resultSwitchEntry. It covers switching the committed text between the heard, polished and
 * translated forms, organize and its undo, following a result, the action key, and the 30-second
 * limits on organize and translation. Every round plays the same recorded wav through Microphone
 * and VoiceTap. ShadowVoiceInputManager's hold flags leave the next organize or translate
 * unanswered. Answers come back asynchronously, so awaitUntil polls for them, while the timeouts
 * are reached by advancing the main looper's clock.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import host.ImeHost
import host.Microphone
import host.VoiceTap
import com.velriria.funaudio.cosyvoice.ui.widgets.LongPressOverlayView
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import shadows.ShadowVoiceInputManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ResultSwitchTest {

    private fun dictate(): ImeHost = dictate(ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND))

    /**
     * This overload reuses a host so later rounds type into the same field. The non-empty check
     * stops the test here if a round committed nothing.
     */
    private fun dictate(host: ImeHost): ImeHost {
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        VoiceTap.dictate(host, Microphone.play(RuntimeEnvironment.getApplication(), wav))
        assertTrue(host.field.text.isNotEmpty())
        return host
    }

    /**
     * Polls up to 100 times, sleeping 50 ms of real time each time and then running posted
     * main-thread work, so it waits about 5 s at most. On timeout it returns silently, and the
     * assertion after it reports the actual value.
     */
    private fun awaitUntil(done: () -> Boolean) {
        for (i in 0 until 100) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun theResultPageSwitchesOrganizesUndoesAndFollows() {
        val host = dictate()
        val service = host.service as FunAudioInputMethodService
        val words = service.engineListener.session.asrText!!
        // The polished form is the heard words with the first letter uppercased and a full stop
        // added. For example, "abc def" becomes "Abc def.".
        val polished = words.substring(0, 1).uppercase() + words.substring(1) + "."
        // The default output mode commits the polished words, which the page shows selected.
        assertEquals(polished, host.field.text.toString())
        // Tapping at (5, 5) inside the entry opens the page, whose polish option is selected to
        // match what was committed.
        ImeHost.tap(service.voicePanel!!.binding.resultSwitchEntry, 5f, 5f)
        val page = service.resultSwitchController!!.organizeView!!
        assertTrue(page.binding.optionPolish.isSelected)
        page.binding.optionAsr.performClick()
        // Choosing an option replaces the committed text directly in the field.
        assertEquals(words, host.field.text.toString())
        page.binding.optionPolish.performClick()
        assertEquals(polished, host.field.text.toString())
        // The translation is asked of the server; its answer replaces the text.
        page.binding.optionTranslation.performClick()
        // The translation answer is "[en] " followed by the polished text, so the first "[" marks
        // its arrival.
        awaitUntil { host.field.text.startsWith("[") }
        assertEquals("[en] $polished", host.field.text.toString())
        page.binding.optionAsr.performClick()
        assertEquals(words, host.field.text.toString())
        // Organize replaces the round's text; a second tap puts the original back.
        page.binding.organizeButton.performClick()
        awaitUntil { host.field.text.toString() != words }
        assertEquals(polished, host.field.text.toString())
        // After an organize the label changes, so the next tap on the same button undoes it.
        assertEquals("Undo organize", page.binding.organizeLabel.text.toString())
        page.binding.organizeButton.performClick()
        assertEquals(words, host.field.text.toString())
        assertEquals("Organize", page.binding.organizeLabel.text.toString())
        // Following the round keeps it as an attention item.
        page.binding.optionsButton.performClick()
        awaitUntil { ShadowToast.getTextOfLatestToast() == "Following this result" }
        // Exactly one active attention exists, and its content is the heard words committed at
        // that moment.
        assertEquals(words, DailyReviewApi.queryActiveAttentions().single().content)
        page.binding.closeButton.performClick()
        // Closing removes the page from pageContainer.
        assertEquals(0, service.voicePanel!!.binding.pageContainer.childCount)
    }

    @Test
    fun theResultPagesActionKeyRunsTheEditorsActionAndEndsTheRound() {
        val host = dictate()
        val service = host.service as FunAudioInputMethodService
        var action = -1
        // The listener records the action id that the page's key sends, and returning true
        // consumes it.
        host.field.setOnEditorActionListener { _, id, _ -> action = id; true }
        ImeHost.tap(service.voicePanel!!.binding.resultSwitchEntry, 5f, 5f)
        val page = service.resultSwitchController!!.organizeView!!
        // The action key's label follows the editor's IME_ACTION_SEND.
        assertEquals("Send", page.actionView.text.toString())
        ImeHost.tap(page.actionView, 5f, 5f)
        assertEquals(EditorInfo.IME_ACTION_SEND, action)
        // The page closes and the panel rests; the sent round can no longer be undone.
        assertEquals(0, service.voicePanel!!.binding.pageContainer.childCount)
        assertEquals(PanelState.IDLE, service.voicePanel!!.panelState)
        assertFalse(service.hasVoiceUndo())
    }

    @Test
    fun onAnEmptyFieldTheResultPagesSendKeyRests() {
        val host = dictate()
        val service = host.service as FunAudioInputMethodService
        var action = -1
        host.field.setOnEditorActionListener { _, id, _ -> action = id; true }
        // The field is cleared before the page opens, so the page's action key starts disabled.
        host.field.setText("")
        ImeHost.tap(service.voicePanel!!.binding.resultSwitchEntry, 5f, 5f)
        val page = service.resultSwitchController!!.organizeView!!
        assertFalse(page.actionView.isEnabled)
        page.actionView.performClick()
        assertEquals(-1, action)
        // Even a programmatic click sends no action and leaves the same page open.
        assertEquals(page, service.resultSwitchController!!.organizeView)
    }

    @Test
    fun anOrganizeWithoutAnswerTimesOutAfter30Seconds() {
        val host = dictate()
        val service = host.service as FunAudioInputMethodService
        ImeHost.tap(service.voicePanel!!.binding.resultSwitchEntry, 5f, 5f)
        val page = service.resultSwitchController!!.organizeView!!
        // The heard words are chosen first, so an organize answer ending in "." is distinguishable
        // from them.
        page.binding.optionAsr.performClick()
        val words = host.field.text.toString()
        ShadowVoiceInputManager.holdNextOrganize = true
        page.binding.organizeButton.performClick()
        assertEquals(View.VISIBLE, page.binding.organizeProgress.visibility)
        // At 29 seconds the organize is still in progress. One more second ends it with the toast
        // and leaves the text unchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        assertEquals(View.VISIBLE, page.binding.organizeProgress.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(View.GONE, page.binding.organizeProgress.visibility)
        assertEquals("Organizing took too long, try again", ShadowToast.getTextOfLatestToast())
        assertEquals(words, host.field.text.toString())
        // The next tap asks again and is answered.
        page.binding.organizeButton.performClick()
        awaitUntil { host.field.text.toString() != words }
        assertTrue(host.field.text.endsWith("."))
    }

    /** Holds the voice button, releases over the translation zone, lets the wav play and taps to stop. */
    private fun dictateOneShot(host: ImeHost) {
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        val audioMs = Microphone.play(RuntimeEnvironment.getApplication(), javaClass.getResource("/audio/one_two_three.wav")!!.path)
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_DOWN, 10f, 10f)
        // Waiting past the long-press timeout by 200 ms lets the long-press overlay appear.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200L))
        val overlay = ImeHost.find(panel, LongPressOverlayView::class.java)
        val at = IntArray(2)
        overlay.getLocationOnScreen(at)
        // The zone's centre is the midpoint of points 0 and 2 in x and of points 1 and 3 in y,
        // offset by the overlay's position on screen.
        val p = overlay.zonePolicy.zones[1].points
        val x = at[0] + (p[0] + p[2]) / 2
        val y = at[1] + (p[1] + p[3]) / 2
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_MOVE, x, y)
        VoiceTap.press(panel.binding.voiceArea, MotionEvent.ACTION_UP, x, y)
        // Releasing over the zone leaves the panel recording, and the tap after the audio stops
        // it.
        assertEquals(PanelState.RECORDING, panel.panelState)
        // The audio length plus one second lets the microphone deliver every sample before the
        // stop.
        Microphone.run(audioMs + 1000)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
    }

    @Test
    fun aReleaseOverTheTranslationZoneCommitsTheTranslation() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val service = host.service as FunAudioInputMethodService
        dictateOneShot(host)
        VoiceTap.awaitResult(service.voicePanel!!)
        val translated = host.field.text.toString()
        assertTrue(translated, translated.startsWith("[en] "))
        // The listener records that the round displayed its translation.
        assertEquals("translation", service.engineListener.displayedType)
        // The round's history record holds the translation.
        awaitUntil { HistoryManager.query(1, 0)[0].text == translated }
        assertEquals(translated, HistoryManager.query(1, 0)[0].text)
        // After the commit the listener no longer has an active round.
        assertFalse(service.engineListener.isActive())
    }

    @Test
    fun aOneShotTranslationWithoutAnswerCommitsTheWordsAfter30Seconds() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val service = host.service as FunAudioInputMethodService
        ShadowVoiceInputManager.holdNextTranslate = true
        dictateOneShot(host)
        // The test waits until the listener has scheduled its translation timeout before the clock
        // moves.
        awaitUntil { service.engineListener.translateTimeout != null }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29))
        // Nothing is committed while the translation is still pending.
        assertEquals("", host.field.text.toString())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // At 30 seconds the polished text is committed instead, with a toast, and the panel shows
        // COMPLETED.
        assertEquals(service.engineListener.session.polishText, host.field.text.toString())
        assertEquals("Translation failed, the original text was entered", ShadowToast.getTextOfLatestToast())
        assertEquals(PanelState.COMPLETED, service.voicePanel!!.panelState)
    }

    @Test
    fun theOutputModeChosenOnHotWordsDecidesWhatIsCommitted() {
        val app = RuntimeEnvironment.getApplication()
        // Original: the words as heard, and the history shows them.
        AppPreferences.setOutputMode(app, AppPreferences.OutputMode.ORIGINAL)
        val host = dictate()
        val words = (host.service as FunAudioInputMethodService).engineListener.session.asrText!!
        assertEquals(words, host.field.text.toString())
        assertEquals(words, HistoryManager.query(1, 0)[0].text)
        // A new custom style, as the style editor applies it: the styled words.
        var styleId: String? = null
        VoiceInputManager.addDictationStyleAsync("Formal", "A formal tone") { _, json ->
            styleId = org.json.JSONObject(json).getString("styleId")
        }
        // Idling runs the callback, which takes the new styleId out of the returned JSON.
        shadowOf(Looper.getMainLooper()).idle()
        AppPreferences.setPolishStyle(app, styleId)
        AppPreferences.setOutputMode(app, AppPreferences.OutputMode.STYLE)
        VoiceInputManager.setPolishStyle(styleId)
        // The field is cleared between rounds, so each assertion sees only that round's text.
        host.field.setText("")
        dictate(host)
        // The styled answer begins with the style's name in parentheses, "(Formal) ".
        assertTrue(host.field.text.toString(), host.field.text.startsWith("(Formal) "))
        // Translate: the words in the translation language.
        AppPreferences.setOutputMode(app, AppPreferences.OutputMode.TRANSLATE)
        host.field.setText("")
        dictate(host)
        assertTrue(host.field.text.toString(), host.field.text.startsWith("[en] "))
        // The history keeps the translated text, as it did for the original words.
        assertEquals(host.field.text.toString(), HistoryManager.query(1, 0)[0].text)
    }
}
