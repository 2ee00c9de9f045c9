/*
 * Runs whole dictation rounds on the voice page of a Robolectric IME host, with a wav file fed in
 * as the microphone: tap to record, tap to stop, then wait for COMPLETED and check the field and
 * HistoryManager. Other tests cover the wave's level smoothing, a failed server task and its
 * retry, a recording memo paused during dictation, and the microphone permission flow. Recognition
 * finishes off the main thread, so the tests poll. Each poll sleeps and then drains the main
 * looper, until a state appears or about 15 s pass.
 */
package com.velriria.funaudio.cosyvoice

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState
import host.ImeHost
import host.Microphone
import host.VoiceTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowVoiceInputManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceDictationTest {

    /**
     * Resolved from the test resources on each read; the path is handed to Microphone.play.
     */
    private val wav: String get() = javaClass.getResource("/audio/one_two_three.wav")!!.path

    @Test
    fun tapRecordsTapStopsAndTheWordsAreCommitted() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        // voiceArea is the target for both the start and the stop tap; (10, 10) lands inside it.
        val button = panel.binding.voiceArea
        assertEquals(PanelState.IDLE, panel.panelState)
        // Microphone.play returns the clip's length in ms, used below to run capture one second
        // past its end.
        val audioMs = Microphone.play(RuntimeEnvironment.getApplication(), wav)
        ImeHost.tap(button, 10f, 10f)
        assertEquals(PanelState.RECORDING, panel.panelState)
        Microphone.run(audioMs + 1000)
        ImeHost.tap(button, 10f, 10f)
        // The words may already be recognised when the stop's posts run (the pause ended them).
        assertTrue(panel.panelState == PanelState.PROCESSING || panel.panelState == PanelState.COMPLETED)
        // Up to 300 polls of 50 ms, about 15 s; each sleep lets the recognition thread progress,
        // and idle() runs what it posted to the main thread.
        for (i in 0 until 300) {
            if (panel.panelState == PanelState.COMPLETED) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(PanelState.COMPLETED, panel.panelState)
        val text = host.field.text.toString()
        assertTrue(text.isNotEmpty())
        // The round is stored in the history, as the History tab reads it.
        assertEquals(text, HistoryManager.query(1, 0)[0].text)
    }

    @Test
    fun theWaveEasesTowardsTheVolumeAboveTheSilenceFloor() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val service = host.service as FunAudioInputMethodService
        val panel = service.voicePanel!!
        panel.setPanelState(PanelState.RECORDING)
        // Rising from silence a full volume gives a quarter on the first update, then 0.4375.
        VolumeUpdateTask(service, 1f, 0).run()
        assertEquals(0.25f, panel.voiceStateController.smoothedLevel, 1e-6f)
        // 0.25 + (1 − 0.25) × 0.25 = 0.4375: each update closes a quarter of the gap between the
        // level and the volume.
        VolumeUpdateTask(service, 1f, 0).run()
        assertEquals(0.4375f, panel.voiceStateController.smoothedLevel, 1e-6f)
        // 0.4 and below count as silence: the level falls, more slowly than it rose.
        VolumeUpdateTask(service, 0.4f, 0).run()
        // Falling, the level is multiplied by 0.82 per update, 0.4375 × 0.82 ≈ 0.359, while the
        // wave still receives the raw 0.4.
        assertEquals(0.4375f * 0.82f, panel.voiceStateController.smoothedLevel, 1e-6f)
        assertEquals(0.4f, panel.binding.waveView.volume)
        // Out of recording the level rests; only the wave takes a late volume.
        panel.setPanelState(PanelState.PROCESSING)
        VolumeUpdateTask(service, 1f, 0).run()
        assertEquals(0f, panel.voiceStateController.smoothedLevel)
        assertEquals(1f, panel.binding.waveView.volume)
    }

    @Test
    fun aFailedTaskOffersRetryAndTheRetriedWordsAreCommitted() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        // Makes the shadowed VoiceInputManager fail the next task, so the round below ends on the
        // error card.
        ShadowVoiceInputManager.failNextTask = true
        val audioMs = Microphone.play(RuntimeEnvironment.getApplication(), wav)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        Microphone.run(audioMs + 1000)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        awaitUntil { panel.binding.contentPanel.visibility == View.VISIBLE }
        assertEquals("The server failed to recognize this recording", panel.binding.messageText.text.toString())
        assertEquals(PanelState.IDLE, panel.panelState)
        assertEquals("", host.field.text.toString())
        // Retry recognises the task's kept recording; its words go into the field and the history.
        panel.binding.actionButton.performClick()
        // Retry hides the error card at once; the words arrive later from the recognition thread,
        // hence the wait.
        assertEquals(View.GONE, panel.binding.contentPanel.visibility)
        awaitUntil { host.field.text.isNotEmpty() }
        assertEquals(host.field.text.toString(), HistoryManager.query(1, 0)[0].text)
        assertEquals("Tap to speak", panel.binding.statusText.text.toString())
    }

    @Test
    fun aRecordingMemoIsPausedWhileDictatingAndResumedAfterTheRound() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val memo = SelreTraHolder.startSession()
        // any stops at the first successful start, so startRecording is tried up to five times.
        assertTrue((0 until 5).any { memo.startRecording("Standup", "cn", "") })
        val audioMs = Microphone.play(RuntimeEnvironment.getApplication(), wav)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        assertEquals(PanelState.RECORDING, panel.panelState)
        // The same tap that starts dictation pauses the memo.
        assertEquals(RecordingState.PAUSED, memo.state)
        Microphone.run(audioMs + 1000)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        VoiceTap.awaitResult(panel)
        assertTrue(host.field.text.isNotEmpty())
        // The memo resumes 650 ms after its pause, once the round has ended.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(650))
        assertEquals(RecordingState.RECORDING, memo.state)
        SelreTraHolder.endSession()
    }

    /**
     * Polls like the loop in the first test, up to 300 times 50 ms, and returns without failing,
     * so a timeout shows up in the assertions that follow.
     */
    private fun awaitUntil(done: () -> Boolean) {
        for (i in 0 until 300) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun withoutTheMicrophoneThePermissionIsAskedAndOnceGrantedTheTapRecords() {
        val app = RuntimeEnvironment.getApplication()
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        val mic = arrayOf(Manifest.permission.RECORD_AUDIO)
        // Without the permission the tap starts PermissionRequestActivity instead of recording, so
        // the panel stays IDLE.
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        assertEquals(PanelState.IDLE, panel.panelState)
        // The permission page asks after its hint card; denied for good, it offers the app's settings.
        val denied = Robolectric.buildActivity(PermissionRequestActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        // 600 ms lets the hint card pass so the activity issues its permission request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals(mic.toList(), shadowOf(denied).lastRequestedPermission.requestedPermissions.toList())
        // The request code 100 is passed straight to onRequestPermissionsResult; the denied result
        // leaves the mic_permission_denied fragment showing.
        denied.onRequestPermissionsResult(100, mic, intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(denied.supportFragmentManager.findFragmentByTag("mic_permission_denied"))
        assertEquals(PanelState.IDLE, panel.panelState)
        // Asked again and allowed: the page reports success and the next tap records.
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        val granted = Robolectric.buildActivity(PermissionRequestActivity::class.java,
            shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Audio is queued before the grant, so the tap after it has something to record.
        Microphone.play(app, wav)
        granted.onRequestPermissionsResult(100, mic, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertTrue(granted.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(granted).resultCode)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        assertEquals(PanelState.RECORDING, panel.panelState)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        VoiceTap.awaitResult(panel)
    }
}
