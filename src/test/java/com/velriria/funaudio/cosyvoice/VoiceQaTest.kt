/*
 * Exercises the spoken question-and-answer panel that the voice keyboard opens over its voice tab.
 * The end-to-end tests go through VoiceTap.qa, which records a question, presses a comma-separated
 * list of result buttons and returns the QaSearchPanelView. The last test builds the panel alone
 * and drives its RECORDING, SEARCHING and RESULT states directly, using a listener that logs stop
 * and start calls. While the panel is open the voice area is disabled. Applying or cancelling
 * detaches the panel, clears the coordinator's qaPanel and enables the voice area again.
 */
package com.velriria.funaudio.cosyvoice

import android.content.ClipboardManager
import android.provider.MediaStore
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.widgets.PanelListener
import com.velriria.funaudio.cosyvoice.ui.widgets.QaSearchActionListener
import com.velriria.funaudio.cosyvoice.ui.widgets.QaSearchPanelView
import com.velriria.funaudio.cosyvoice.ui.widgets.QaSearchPanelView.State
import host.ImeHost
import host.Microphone
import host.VoiceTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoiceQaTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val wav: String get() = javaClass.getResource("/audio/one_two_three.wav")!!.path

    @Test
    fun aSpokenQuestionIsAnsweredThenCopiedSavedAsImageAndApplied() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val service = host.service as FunAudioInputMethodService
        // "Copy,Save image" presses those two result buttons in order, which fills the clipboard
        // and inserts a PNG into MediaStore before the assertions read them.
        val qa = VoiceTap.qa(host, Microphone.play(app, wav), "Copy,Save image")
        assertEquals(State.RESULT, qa.state)
        // The answer is computed from the recognised question.
        val words = qa.question.trim().split(Regex("\\s+")).size
        assertEquals("\"${qa.question.trim().replaceFirstChar { it.uppercase() }}?\" has $words words.", qa.answer)
        assertEquals(qa.answer, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString())
        // single() fails if the image was inserted more than once or not at all.
        val saved = shadowOf(app.contentResolver).insertStatements.single { it.uri == MediaStore.Images.Media.EXTERNAL_CONTENT_URI }
        assertEquals("image/png", saved.contentValues.getAsString(MediaStore.Images.Media.MIME_TYPE))
        assertFalse(qa.expanded)
        VoiceTap.labelled(qa, "Apply")!!.performClick()
        assertEquals(qa.answer, host.field.text.toString())
        // Apply commits the answer, the session forgets the panel and the panel leaves the view
        // tree.
        assertNull(service.inputSession.activeSession!!.qaPanel)
        assertNull(qa.parent)
        assertTrue(service.voicePanel!!.binding.voiceArea.isEnabled)
    }

    @Test
    fun withoutTheInternetTheQuestionFailsAndTheVoicePanelOffersTheNetworkSettings() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        ImeHost.network(app, false)
        // An empty label list presses nothing. Offline, the result holds an empty answer and the
        // error shows on the voice panel's action button instead.
        val qa = VoiceTap.qa(host, Microphone.play(app, wav), "")
        assertEquals(State.RESULT, qa.state)
        assertEquals("", qa.answer)
        assertEquals(app.getString(R.string.voice_network_settings), panel.binding.actionButton.text.toString())
        assertTrue(panel.binding.voiceArea.isEnabled)
    }

    @Test
    fun theQuestionsDotFollowsTheVolumeAndClosingWhileRecordingCancelsIt() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val service = host.service as FunAudioInputMethodService
        Microphone.play(app, wav)
        // Tapping the guide pill starts a question recording at once, so the coordinator is
        // already in qaMode and recording.
        ImeHost.tap(service.voicePanel!!.binding.qaSearchGuidePill, 5f, 5f)
        val coordinator = service.inputSession.activeSession!!
        val qa = coordinator.qaPanel!!
        assertTrue(coordinator.qaMode && coordinator.recording)
        assertFalse(service.voicePanel!!.binding.voiceArea.isEnabled)
        // The recording's dot pulses with the volume; below 0.05 it rests.
        VolumeUpdateTask(service, 1f, 0).run()
        assertEquals(qa.pulseStrength * 0.35f + 1f, qa.micView.scaleX, 1e-6f)
        assertEquals(1f, qa.micView.alpha, 1e-6f)
        // 0.04 is below the 0.05 threshold, so the dot returns to scale 1 while the wave still
        // keeps the raw level.
        VolumeUpdateTask(service, 0.04f, 0).run()
        assertEquals(1f, qa.micView.scaleX, 1e-6f)
        assertEquals(0.04f, qa.waveView.volume, 1e-6f)
        // Cancelling while recording drops the round, so nothing reaches the field.
        VoiceTap.labelled(qa, app.getString(R.string.search_cancel))!!.performClick()
        assertFalse(coordinator.qaMode || coordinator.recording)
        assertNull(coordinator.qaPanel)
        assertTrue(service.voicePanel!!.binding.voiceArea.isEnabled)
        assertEquals("", host.field.text.toString())
    }

    @Test
    fun thePanelRecordsSearchesAndAFinalAnswerOrAnErrorLocksTheResult() {
        val panel = QaSearchPanelView(app)
        val calls = mutableListOf<String>()
        panel.host = object : PanelListener {
            override fun onQaSearchStopRecording() { calls += "stop in ${panel.state}" }
            override fun onQaSearchStartRecording() { calls += "start" }
        }
        panel.selectedContext = "abc"
        // withContext puts the selected text in curly quotes ahead of the question.
        assertEquals("\u201Cabc\u201D why", panel.withContext("why"))
        panel.updateQuestion("why")
        // A partial answer while recording is kept without showing the result.
        panel.showAnswer("Be", false)
        assertEquals(State.RECORDING, panel.state)
        // The listener is called once: the second stop finds the panel already SEARCHING and does
        // nothing.
        QaSearchPanelView.stopRecording(panel)
        QaSearchPanelView.stopRecording(panel)
        assertEquals(listOf("stop in RECORDING"), calls)
        assertEquals(State.SEARCHING, panel.state)
        // An empty partial answer keeps the panel SEARCHING, and the first non-empty one moves it
        // to RESULT.
        panel.showAnswer("", false)
        assertEquals(State.SEARCHING, panel.state)
        panel.showAnswer("Because", false)
        assertEquals(State.RESULT, panel.state)
        // A final answer (true) locks the text, so the later partial "Because. And" is dropped.
        panel.showAnswer("Because.", true)
        panel.showAnswer("Because. And", false)
        assertEquals("Because.", panel.answer)
        // reset clears the answer, returns to RECORDING and asks the listener to start a new
        // recording.
        panel.reset()
        assertEquals(State.RECORDING, panel.state)
        assertEquals("", panel.answer)
        assertEquals("start", calls.last())
        // An error locks what came so far; with no answer copy does nothing.
        panel.showError(500)
        panel.showAnswer("late", false)
        assertEquals(State.RESULT, panel.state)
        assertEquals("", panel.answer)
        // This click is the copy action; with no answer, nothing reaches the clipboard.
        QaSearchActionListener(panel, 3).onClick(panel)
        assertNull(app.getSystemService(ClipboardManager::class.java).primaryClip)
    }
}
