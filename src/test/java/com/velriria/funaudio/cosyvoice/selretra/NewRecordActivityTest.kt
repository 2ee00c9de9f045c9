/*
 * Covers the memo recorder page NewRecordActivity and its SelreTraService. The areas tested are
 * transcript rows from the engine, the foreground notification, the memos list in history, the
 * waveform, language choice with translation, picture-in-picture and keep-screen-on, markers and
 * their sheet, quick-launch gating, the record tab and the main screen's floating bar. Tests queue
 * audio with Microphone.play or steady and open the recorder with openRecorder. They then advance
 * Microphone.run and idle the main looper so that capture, recognition and UI updates take turns.
 * ShadowSelreTraEngine exposes the paragraphs, language codes and saved records the engine
 * produced. FloatingBarWaveTest also uses the helpers pauseFrames, endSession, openRecorder and
 * idleUntil.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.app.Application
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import app.selretra.view.PipTimerView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.VolumeUpdateTask
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SourceLanguageOption
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.ClickSpan
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.MemoQuickLaunchActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.RowViewHolder
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.RecordingMarkerSheetFragment
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import timeutil.TimeFormatter
import com.velriria.funaudio.cosyvoice.ui.fragments.TranslationLanguagePickerBottomSheet
import host.Microphone
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import app.ui.HistoryDetailBinding
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import shadows.ShadowAccountManager
import java.time.Duration
import shadows.ShadowSelreTraEngine

@RunWith(RobolectricTestRunner::class)
class NewRecordActivityTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val wav: String get() = javaClass.getResource("/audio/one_two_three.wav")!!.path

    /**
     * Frames come as the clock moves: the recording's wave asks for one each frame, which the
     * unpaused host would run at once, again and again.
     */
    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    @After
    fun endSession() {
        // The process outlives the test here: its recorder page goes, as the next test's tab would find none.
        SelreTraHolder.activityRef?.get()?.finish()
        // endSession ends the static recording session so the next test starts without one.
        // ShadowAccountManager.reset signs out any user a test signed in.
        SelreTraHolder.endSession()
        ShadowAccountManager.reset()
    }

    /**
     * Opens the recorder until it records: the bridge gives its capture thread 200 ms to start, which
     * a loaded machine can miss; the page then reports the connect error and closes, and the user
     * opens it again.
     */
    internal fun openRecorder(): NewRecordActivity {
        // Up to five attempts with 100 ms of idling between them; after the fifth miss, the
        // AssertionError ends the test.
        for (i in 0 until 5) {
            val activity = Robolectric.buildActivity(NewRecordActivity::class.java).setup().get()
            // Success is judged by the service's state, not by the page being shown.
            if (activity.service.state == SelreTraService.RecordingState.RECORDING) return activity
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        throw AssertionError("the recorder never started")
    }

    @Test
    fun recordingShowsTheRecognisedWordsAndRunsTheForegroundNotification() {
        val ms = Microphone.play(app, wav)
        val activity = openRecorder()
        // The recorder starts RecordingForegroundService. Its create and startCommand are run by
        // hand here so that the notification is posted.
        val started = shadowOf(app).nextStartedService
        assertEquals(RecordingForegroundService::class.java.name, started.component!!.className)
        Robolectric.buildService(RecordingForegroundService::class.java, started).create().startCommand(0, 1)
        // The clip plus a second of silence lets the engine close the paragraph.
        Microphone.run(ms + 1000)
        // pocketsphinx takes a second or more for the paragraph, longer on a loaded machine.
        for (i in 0 until 300) {
            if (ShadowSelreTraEngine.current.paragraphs.isNotEmpty()) break
            Microphone.run(100)
        }
        Microphone.run(1000)

        // pocketsphinx heard a paragraph; the transcript row shows its words.
        val words = ShadowSelreTraEngine.current.paragraphs.single()
        assertTrue(words.isNotBlank())
        val list = activity.binding.transcriptList
        // The RecyclerView is measured and laid out at 1000 × 2000 by hand so that the first row's
        // view holder exists.
        list.measure(1000, 2000)
        list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0) as RowViewHolder
        assertEquals(words, row.textView.text.toString())
        // The notification posted under id 10001 has content text that starts with "Recording"
        // while capture runs.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(10001)
        assertTrue(shadowOf(notification).contentText.toString().startsWith("Recording"))
    }

    /**
     * Runs the main looper a frame at a time until the capture thread's levels show [done]: posts to
     * the page wait behind the view's traversal, as they wait for the next frame on a phone.
     */
    internal fun idleUntil(done: () -> Boolean) {
        // Up to 1000 frames, each idled for the Choreographer frame delay and followed by a 10 ms
        // real sleep for the capture thread. A level that never arrives throws.
        for (i in 0 until 1000) {
            shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("the microphone's level never reached the wave")
    }

    @Test
    fun theMemoBeingRecordedIsListedFirstInTheMemosTabWhileItRecordsAndDoneOnceFinished() {
        // reset clears the engine's saved state, so the memo list holds only this recording.
        ShadowSelreTraEngine.reset()
        Microphone.play(app, wav)
        val recorder = openRecorder()
        val recordId = recorder.service.currentRecord!!.recordId
        // The History tab, as the main screen hosts it, on its Memos tab.
        val host = Robolectric.buildActivity(androidx.fragment.app.FragmentActivity::class.java).setup().get()
        val history = com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, history).commitNow()
        // After showSuijiTab, the 100 ms idle lets the SelreTraHistoryFragment attach before it is
        // looked up.
        history.showSuijiTab()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val memos = history.childFragmentManager.fragments
            .filterIsInstance<com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraHistoryFragment>().single()
        idleUntil { !memos.loading }
        assertEquals(listOf(recordId), memos.adapter.records.map { it.id })
        // While recording, this memo is the only record and the highlighted one, and it has status
        // 1.
        assertEquals(recordId, memos.adapter.highlightId)
        assertEquals(1, memos.adapter.records.single().status)
        // Finished, the record's summary is done: the list reloads it.
        recorder.binding.finishButton.performClick()
        // After finish, polling waits for the reloaded record to reach status 2.
        idleUntil { memos.adapter.records.single().status == 2 }
    }

    @Test
    fun theWaveEasesToTheMicrophoneLevelAndBackToRest() {
        Microphone.steady(app)
        val wave = openRecorder().binding.waveBars
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // With no amplitude set yet, the wave is still at 0 after half a second.
        assertEquals(0f, wave.volume)
        // Half full scale is -6 dB: (60 - 6.02) / 57 of the bars' height, once the frames ease there.
        Microphone.amplitude = 16384
        // barLevel is the level the capture thread delivered. volume is the eased value, which
        // needs another second of frames to reach the same 0.947.
        idleUntil { wave.barLevel > 0f }
        assertEquals(0.947f, wave.barLevel, 0.001f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(0.947f, wave.volume, 0.001f)
        Microphone.amplitude = 0
        // With amplitude 0 the level falls to 0, and two seconds of frames bring volume back to
        // rest.
        idleUntil { wave.barLevel == 0f }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(0f, wave.volume, 0.001f)
    }

    @Test
    fun theLanguageSheetSavesTheChoiceAndTheTranscriptShowsTheTranslation() {
        val ms = Microphone.play(app, wav)
        val activity = openRecorder()
        activity.binding.languageButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val sheet = activity.supportFragmentManager.findFragmentByTag("recording_language_picker")
            as TranslationLanguagePickerBottomSheet
        // The source is chosen by CHINESE's index in DISPLAY_ORDER, so the test follows a
        // reordering of that list. The translation row index stays fixed.
        sheet.sourceOptionViews[SourceLanguageOption.DISPLAY_ORDER.indexOf(SourceLanguageOption.CHINESE)].performClick()
        // Rows: none, Chinese, traditional Chinese, English, ...
        sheet.translationOptionViews[3].performClick()
        // Done saves both choices to preferences and passes their codes, "cn" and "en", to the
        // engine.
        sheet.requireView().findViewById<View>(R.id.done_button).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(SourceLanguageOption.CHINESE, AppPreferences.getEasynoteSourceLanguage(app))
        assertEquals(TranslationLanguageOption.ENGLISH, AppPreferences.getEasynoteDestLanguage(app))
        assertEquals("cn", ShadowSelreTraEngine.sourceLanguage)
        assertEquals("en", ShadowSelreTraEngine.targetLanguage)

        Microphone.run(ms + 1000)
        // This uses the same paragraph polling as the first test, so the row exists before it is
        // read.
        for (i in 0 until 300) {
            if (ShadowSelreTraEngine.current.paragraphs.isNotEmpty()) break
            Microphone.run(100)
        }
        Microphone.run(1000)
        val words = ShadowSelreTraEngine.current.paragraphs.single()
        val list = activity.binding.transcriptList
        list.measure(1000, 2000)
        list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0) as RowViewHolder
        assertEquals(View.VISIBLE, row.translationView.visibility)
        // With a target language chosen, the row's translation line shows the words prefixed by
        // "[en] ".
        assertEquals("[en] $words", row.translationView.text.toString())
    }

    @Test
    fun backWhileRecordingGoesToPictureInPictureAndTheScreenStaysOnUntilPaused() {
        Microphone.play(app, wav)
        val activity = openRecorder()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Keep-screen-on is read from the window's FLAG_KEEP_SCREEN_ON bit.
        fun screenOn() = activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0
        assertTrue(screenOn())
        // Back while recording puts the page in picture-in-picture instead of finishing it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isInPictureInPictureMode)
        assertFalse(activity.isFinishing)
        // Pausing clears keep-screen-on; the idle lets the state change reach the window.
        activity.binding.pauseButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(SelreTraService.RecordingState.PAUSED, activity.service.state)
        assertFalse(screenOn())
    }

    @Test
    fun aMarkerAddedWhileRecordingIsEditedInTheSheetAndSavedWithTheRecord() {
        Microphone.play(app, wav)
        val activity = openRecorder()
        val id = activity.service.recordId
        // One tap adds one pending annotation and opens the marker sheet, which is found by its
        // tag after idling.
        activity.binding.markerButton.performClick()
        assertEquals(1, activity.service.pendingAnnotations.size)
        val markerId = activity.service.pendingAnnotations.single().annotationId
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val sheet = activity.supportFragmentManager.findFragmentByTag("marker_sheet") as RecordingMarkerSheetFragment
        // The marker's text editor is the row's second child. Editing it shows the confirm bar,
        // whose first child confirms.
        val row = sheet.listContainer.getChildAt(0) as ViewGroup
        (row.getChildAt(1) as EditText).setText("Budget agreed")
        assertEquals(View.VISIBLE, sheet.confirmContainer.visibility)
        sheet.confirmContainer.getChildAt(0).performClick()
        activity.binding.finishButton.performClick()
        // Finish saves the record off the main thread, so the test polls up to 500 times until the
        // engine holds it.
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (ShadowSelreTraEngine.records.containsKey(id)) break
            Thread.sleep(20)
        }
        // Index 1 of the saved marker entry holds the edited text.
        assertEquals("Budget agreed", ShadowSelreTraEngine.records.getValue(id).markers.getValue(markerId)[1])
    }

    @Test
    fun aSeededMarkerTextCountsAsAnEditUntilTypedBackAndAnEmptyTextHidesWhenLeft() {
        Microphone.play(app, wav)
        val activity = openRecorder()
        activity.binding.markerButton.performClick()
        val markerId = activity.service.pendingAnnotations.single().annotationId
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        (activity.supportFragmentManager.findFragmentByTag("marker_sheet") as RecordingMarkerSheetFragment).dismissNow()
        activity.showMarkerSheet(markerId, "seeded words")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val sheet = activity.supportFragmentManager.findFragmentByTag("marker_sheet") as RecordingMarkerSheetFragment
        val editor = (sheet.listContainer.getChildAt(0) as ViewGroup).getChildAt(1) as EditText
        assertEquals("seeded words", editor.text.toString())
        assertEquals(View.VISIBLE, sheet.confirmContainer.visibility)
        // Back to the stored (empty) text there is nothing to confirm; left empty, the text hides.
        editor.setText("")
        assertEquals(View.GONE, sheet.confirmContainer.visibility)
        assertTrue(editor.requestFocus())
        // Losing focus while empty hides the editor.
        editor.clearFocus()
        assertEquals(View.GONE, editor.visibility)
        // A tap on its row opens the hidden text again.
        (editor.parent as View).performClick()
        assertEquals(View.VISIBLE, editor.visibility)
        assertTrue(editor.isFocused)
    }

    @Test
    fun aTapOnAMarkedSentenceOpensTheMarkerSheetOnItsMarker() {
        val ms = Microphone.play(app, wav)
        val activity = openRecorder()
        Microphone.run(ms + 1000)
        // The paragraph must exist before the marker is added, so that the row's sentence carries
        // it.
        for (i in 0 until 300) {
            if (ShadowSelreTraEngine.current.paragraphs.isNotEmpty()) break
            Microphone.run(100)
        }
        Microphone.run(1000)
        activity.binding.markerButton.performClick()
        val markerId = activity.service.pendingAnnotations.single().annotationId
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        (activity.supportFragmentManager.findFragmentByTag("marker_sheet") as RecordingMarkerSheetFragment).dismissNow()
        val list = activity.binding.transcriptList
        list.measure(1000, 2000)
        list.layout(0, 0, 1000, 2000)
        val row = list.findViewHolderForAdapterPosition(0) as RowViewHolder
        val text = row.textView.text as Spanned
        // The marked sentence carries exactly one ClickSpan. Clicking it reopens the sheet with
        // focus_id set to the marker.
        text.getSpans(0, text.length, ClickSpan::class.java).single().onClick(row.textView)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        val sheet = activity.supportFragmentManager.findFragmentByTag("marker_sheet") as RecordingMarkerSheetFragment
        assertEquals(markerId, sheet.requireArguments().getString("focus_id"))
    }

    @Test
    fun quickLaunchNeedsPrivacyAndLoginThenStartsTheRecorderInPictureInPicture() {
        // Each launch builds a fresh MemoQuickLaunchActivity. Without consent, and then without a
        // signed-in user, it sends the user to MainActivity.
        fun launch() = Robolectric.buildActivity(MemoQuickLaunchActivity::class.java).setup().get()
        val beforeConsent = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(beforeConsent).nextStartedActivity.component!!.className)
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val anonymous = launch()
        assertEquals(MainActivity::class.java.name, shadowOf(anonymous).nextStartedActivity.component!!.className)
        ShadowAccountManager.signIn("user-1")
        val signedIn = launch()
        // Once signed in, it starts the recorder tagged quick_action, asks for picture-in-picture
        // at once and finishes itself.
        val recorder = shadowOf(signedIn).nextStartedActivity
        assertEquals(NewRecordActivity::class.java.name, recorder.component!!.className)
        assertEquals("quick_action", recorder.getStringExtra("page_source"))
        assertTrue(recorder.getBooleanExtra("enter_pip_immediately", false))
        assertTrue(signedIn.isFinishing)
    }

    @Test
    fun recordTabOpensTheRecorderFirstInPictureInPicture() {
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Drains the activities that MainActivity started during setup, so the next read is the
        // one from the tab.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // Clearing pipRequested makes the next tap count as the first one, which asks for
        // picture-in-picture.
        AudioMimeTypes.pipRequested = false
        main.tabNewRecord.performClick()
        val first = shadowOf(main).nextStartedActivity
        assertEquals(NewRecordActivity::class.java.name, first.component!!.className)
        assertTrue(first.getBooleanExtra("enter_pip_immediately", false))
        // The main screen's floating bar is released before that first picture-in-picture launch.
        assertNull(HistoryDetailBinding.lastInstance)
        // A second tap opens the recorder without picture-in-picture, and the tab keeps its plain
        // label.
        main.tabNewRecord.performClick()
        assertFalse(shadowOf(main).nextStartedActivity.getBooleanExtra("enter_pip_immediately", false))
        assertEquals(app.getString(R.string.tab_new_record), main.tabNewRecord.text.toString())
        // While a memo records, the tab shows its time.
        Microphone.play(app, wav)
        openRecorder()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // While recording, the tab shows elapsed time as mm:ss, which is "00:00" just after the
        // start.
        assertEquals("00:00", main.tabNewRecord.text.toString())
    }

    @Test
    fun leavingTheRecordingShowsTheFloatingBarWhoseTapBringsTheRecordingBack() {
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        Microphone.play(app, wav)
        val recorder = openRecorder()
        val bar = main.get().floatingBar!!.pipView as View
        // In picture-in-picture the bar stands aside; once the page leaves it, the bar shows the time.
        recorder.onBackPressedDispatcher.onBackPressed()
        recorder.onPictureInPictureModeChanged(true, recorder.resources.configuration)
        // Pausing and resuming the main screen while the recorder is in picture-in-picture leaves
        // the bar detached.
        main.pause().resume()
        assertEquals(null, bar.parent)
        recorder.onPictureInPictureModeChanged(false, recorder.resources.configuration)
        // 2.1 s of capture ensures at least one whole recorded second for the bar's clock.
        Microphone.run(2100)
        assertTrue(bar.isAttachedToWindow)
        val seconds = recorder.service.recordedSeconds
        assertTrue(seconds >= 1)
        // The bar's second child is the time label. It shows the service's recorded seconds
        // formatted as milliseconds.
        assertEquals(TimeFormatter.format(seconds * 1000), (bar as android.view.ViewGroup).getChildAt(1).let { (it as android.widget.TextView).text.toString() })
        bar.performClick()
        val back = shadowOf(main.get()).nextStartedActivity
        assertEquals(NewRecordActivity::class.java.name, back.component!!.className)
        // The tap brings the running recorder back to the front instead of creating a new page,
        // and the bar detaches.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, back.flags)
        assertEquals(null, bar.parent)
        // Finishing the memo keeps the bar away.
        main.pause().resume()
        assertTrue(bar.isAttachedToWindow)
        recorder.binding.finishButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertEquals(null, bar.parent)
    }

    @Test
    fun theFloatingBarsWaveTakesLevelsAboveTheSilenceFloorClamped() {
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val binding = Robolectric.buildActivity(MainActivity::class.java).setup().get().floatingBar!!
        val wave = (binding.pipView as PipTimerView).waveformView
        // Resting (no memo recording) the bar ignores levels.
        VolumeUpdateTask(binding, 0.8f, 1).run()
        assertEquals(0f, wave.smoothedVolume)
        wave.active = true
        VolumeUpdateTask(binding, 0.8f, 1).run()
        assertEquals(0.8f, wave.smoothedVolume)
        // Once the wave is active, 0.8 passes through, 0.3 is below the silence floor and reads 0,
        // 1.5 clamps to 1, and NaN reads as 0.
        VolumeUpdateTask(binding, 0.3f, 1).run()
        assertEquals(0f, wave.smoothedVolume)
        VolumeUpdateTask(binding, 1.5f, 1).run()
        assertEquals(1f, wave.smoothedVolume)
        VolumeUpdateTask(binding, Float.NaN, 1).run()
        assertEquals(0f, wave.smoothedVolume)
    }
}
