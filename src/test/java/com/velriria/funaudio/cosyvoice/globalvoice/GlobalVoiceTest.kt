/*
 * Tests the accessibility-service voice bubble that dictates into whichever field has focus in
 * another app. GlobalVoiceHost binds the service over a focused field. A bubble tap moves the
 * session from HIDDEN to STARTING, and running the started recording service moves it to
 * RECORDING. A second tap stops recording, recognition commits the text, and the session returns
 * to HIDDEN. The tests cover the start timeout, the permission page started when RECORD_AUDIO is
 * denied, the ongoing notification, and cancelling by leaving the page or tapping again. They also
 * cover translation output and the read-back check that restores the field's original text when a
 * write did not take, through node actions or through this app's keyboard.
 */
package com.velriria.funaudio.cosyvoice.globalvoice

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.text.InputFilter
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoiceAccessibilityService.State
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import host.GlobalVoiceHost
import host.Microphone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GlobalVoiceTest {

    private val wav: String get() = javaClass.getResource("/audio/one_two_three.wav")!!.path
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun theBubbleRecordsAndTheWordsAreWrittenIntoTheFocusedField() {
        val host = GlobalVoiceHost(GlobalVoiceAccessibilityService::class.java)
        val service = host.service
        // The bubble window shows as soon as the service binds, before any tap.
        assertTrue(service.window.isShowing)
        val audioMs = Microphone.play(app, wav)
        host.tapBubble()
        assertEquals(State.STARTING, service.state)
        // Recording begins only once the foreground service started by the tap is actually run;
        // until then the state stays STARTING.
        GlobalVoiceHost.runStartedServices(app)
        assertEquals(State.RECORDING, service.state)
        Microphone.run(audioMs + 1000)
        host.tapBubble()
        // Waits up to about 15 seconds for recognition to end the session, idling the main looper
        // so its callbacks run.
        for (i in 0 until 300) {
            if (!service.sessionActive) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(State.HIDDEN, service.state)
        assertTrue(host.field.text.toString().isNotBlank())
        // The bubble stays over the field, and the voice engine is free for the next round.
        assertTrue(service.window.isShowing)
        // A new round that reaches RECORDING straight away shows the engine is free again.
        // cancelSession ends it so that it does not run into the next test.
        host.tapBubble()
        GlobalVoiceHost.runStartedServices(app)
        assertEquals(State.RECORDING, service.state)
        service.cancelSession("test_end")
    }

    @Test
    fun aSessionThatNeverStartsRecordingTimesOut() {
        val host = GlobalVoiceHost(GlobalVoiceAccessibilityService::class.java)
        Microphone.play(app, wav)
        host.tapBubble()
        // The recording service is never run: after ten seconds the session is given up.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalVoiceAccessibilityService.START_TIMEOUT_MS))
        assertEquals(State.HIDDEN, host.service.state)
        assertFalse(host.service.sessionActive)
        assertEquals(app.getString(R.string.global_voice_timeout), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun withoutTheMicrophoneThePageAsksThenTheRecordingServiceRunsWithItsNotification() {
        val host = GlobalVoiceHost(GlobalVoiceAccessibilityService::class.java)
        val audioMs = Microphone.play(app, wav)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        host.tapBubble()
        // peek leaves the intent queued. Its session id extra must match the service's current
        // session.
        val page = shadowOf(app).peekNextStartedActivity()
        assertEquals(GlobalVoiceRecordingStartActivity::class.java.name, page.component!!.className)
        assertEquals(host.service.sessionId, page.getLongExtra("global_voice_session_id", 0))
        // Once access is granted on the page, the recording service can start, and
        // runStartedServices then runs it.
        GlobalVoiceHost.allowOnStartPage(app)
        GlobalVoiceHost.runStartedServices(app)
        assertEquals(State.RECORDING, host.service.state)
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("global_voice_recording", notification.channelId)
        // The notification is ongoing and on its own channel, so it stays while the recording
        // service runs.
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // The notification opens the global voice page.
        assertEquals(GlobalVoiceInputActivity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
        // Stopped with speech to recognise, then cancelled while processing: the voice engine is free again.
        Microphone.run(audioMs)
        host.tapBubble()
        assertEquals(State.PROCESSING, host.service.state)
        host.tapBubble()
        assertFalse(host.service.sessionActive)
    }

    @Test
    fun leavingTheStartPageOrTappingWhileStartingCancelsTheSession() {
        val host = GlobalVoiceHost(GlobalVoiceAccessibilityService::class.java)
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        host.tapBubble()
        // The start page is built from the intent that the denied tap launched. Taking it through
        // pause, stop and destroy without a grant cancels the session.
        val page = Robolectric.buildActivity(GlobalVoiceRecordingStartActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        page.pause().stop().destroy()
        assertFalse(host.service.sessionActive)
        assertEquals(State.HIDDEN, host.service.state)
        host.tapBubble()
        assertEquals(State.STARTING, host.service.state)
        // A tap during STARTING cancels the session instead of starting a second one.
        host.tapBubble()
        assertFalse(host.service.sessionActive)
    }

    @Test
    fun inTranslationModeTheTranslationIsWritten() {
        // In TRANSLATE mode, the written text starts with the preferred target language code in
        // square brackets.
        AppPreferences.setOutputMode(app, AppPreferences.OutputMode.TRANSLATE)
        val host = GlobalVoiceHost(GlobalVoiceAccessibilityService::class.java)
        host.dictate(Microphone.play(app, wav))
        // The field's text is the failure message, so a mismatch shows what was written.
        assertTrue(host.field.text.toString(), host.field.text.startsWith("[" + AppPreferences.getTranslationLanguageCode(app) + "]"))
    }

    @Test
    fun aFieldThatDoesNotTakeTheWordsGetsItsTextBackAndTheSessionFails() {
        val host = GlobalVoiceHost(GlobalVoiceAccessibilityService::class.java)
        host.field.setText("draft")
        host.focus()
        // The app accepts the write but its field keeps its text.
        shadowOf(host.service.focusedNode).setOnPerformActionListener { _, _ -> true }
        Microphone.play(app, wav)
        host.tapBubble()
        GlobalVoiceHost.runStartedServices(app)
        val node = host.service.target!!.node
        // commitText is called directly, not through recognition, so the written text is known
        // before the check runs.
        host.service.commitText("hello")
        // Idling 200 ms past VERIFY_TIMEOUT_MS lets the read-back deadline pass with margin,
        // ending the session with the failure toast.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalVoiceAccessibilityService.VERIFY_TIMEOUT_MS + 200))
        assertFalse(host.service.sessionActive)
        assertEquals(app.getString(R.string.global_voice_failed), ShadowToast.getTextOfLatestToast())
        // The last write put the text back as it was when the session started.
        assertEquals("draft", shadowOf(node).performedActionsWithArgs.last().second
            .getCharSequence(android.view.accessibility.AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE).toString())
    }

    @Test
    fun withThisAppsKeyboardOnTheFieldTheWordsGoThroughItsCommit() {
        val host = GlobalVoiceHost(GlobalVoiceAccessibilityService::class.java)
        // bindKeyboard puts this app's input method on the field, so the commit goes through its
        // input connection instead of node actions.
        host.bindKeyboard()
        host.dictate(Microphone.play(app, wav))
        assertTrue(host.field.text.toString().isNotBlank())
        assertEquals(null, ShadowToast.getLatestToast())
        // Written and read back through the keyboard's connection: the node was never written.
        assertTrue(shadowOf(host.service.focusedNode).performedActions.isEmpty())
    }

    @Test
    fun aKeyboardCommitTheFieldDidNotTakePutsItsTextBack() {
        val host = GlobalVoiceHost(GlobalVoiceAccessibilityService::class.java)
        host.field.setText("draft")
        host.focus()
        host.bindKeyboard()
        // The app's field changes the words as they come in.
        host.field.filters = arrayOf(InputFilter { s, _, _, _, _, _ -> if (s.toString() == "hello") "hallo" else null })
        Microphone.play(app, wav)
        host.tapBubble()
        GlobalVoiceHost.runStartedServices(app)
        host.service.commitText("hello")
        assertTrue(host.field.text.contains("hallo"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GlobalVoiceAccessibilityService.VERIFY_TIMEOUT_MS + 200))
        assertFalse(host.service.sessionActive)
        assertEquals(app.getString(R.string.global_voice_failed), ShadowToast.getTextOfLatestToast())
        // The restore leaves "draft" as the whole field, with the rewritten word removed.
        assertEquals("draft", host.field.text.toString())
    }
}
