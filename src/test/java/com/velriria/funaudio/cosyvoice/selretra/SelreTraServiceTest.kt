/*
 * Runs a recording session under Robolectric, with the microphone permission granted and the audio
 * bridge registered, and checks the states the service reports. Every test begins with a session
 * that start() has put into RECORDING and ends with end() closing it, so all tests share the
 * single session that SelreTraHolder keeps. The main looper's idleFor moves time forward for work
 * the service posts, while Thread.sleep covers waits that run on the wall clock, such as the
 * pause-resume guard and the recogniser's worker thread. The records the engine writes are read
 * back from ShadowSelreTraEngine.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.os.Looper
import com.velriria.funaudio.cosyvoice.AudioRecordBridge
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowSelreTraEngine
import java.lang.reflect.Proxy
import java.time.Duration

/** The memo session's state machine as the engine drives it (the microphone hears silence). */
@RunWith(RobolectricTestRunner::class)
class SelreTraServiceTest {

    /**
     * A getter rather than a stored value, so every access returns the application Robolectric set
     * up for the running test.
     */
    private val app: Application get() = RuntimeEnvironment.getApplication()
    private lateinit var service: SelreTraService

    @Before
    fun start() {
        // Granted before the bridge registers and the session starts, so nothing reaches the
        // microphone without it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        AudioRecordBridge(app).register()
        service = SelreTraHolder.startSession()
        // The bridge gives its capture thread 200 ms to start; a loaded machine can miss that, and
        // the failed start leaves the session idle for another try.
        assertTrue((0 until 5).any { service.startRecording("Standup", "cn", "") })
        // any stops at the first true, so a start that succeeds at once is not repeated; this
        // check then proves the session really is recording.
        assertEquals(RecordingState.RECORDING, service.state)
    }

    @After
    fun end() = SelreTraHolder.endSession()

    /**
     * Moves the main looper's clock by ms and runs any delayed work that falls due inside it, with
     * no real waiting.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Waits for the recogniser's worker to hand the finished record back to the main thread. */
    private fun awaitState(state: RecordingState) {
        // 500 rounds of 10 ms looper time plus a 20 ms real sleep; the sleep gives the worker
        // thread time, because the looper clock alone does not advance it.
        for (i in 0 until 500) {
            idleFor(10)
            if (service.state == state) return
            Thread.sleep(20)
        }
        // Reached only on timeout, so the failure reports the state that was actually seen.
        assertEquals(state, service.state)
    }

    @Test
    fun pauseResumeAndFinishStoreTheRecord() {
        service.pauseRecording()
        assertEquals(RecordingState.PAUSED, service.state)
        // A resume within 600 ms of the pause is ignored.
        service.resumeRecording()
        assertEquals(RecordingState.PAUSED, service.state)
        // A wall-clock sleep is used because looper time does not move this guard; 650 leaves 50
        // ms over the 600 ms limit.
        Thread.sleep(650)
        service.resumeRecording()
        assertEquals(RecordingState.RECORDING, service.state)
        // Read before stopping, because the finished record is looked up by this id.
        val id = service.recordId
        service.stopRecording()
        // STOPPING lasts until the engine's completion reaches the main thread, so FINISHED is
        // polled for, not asserted.
        assertEquals(RecordingState.STOPPING, service.state)
        awaitState(RecordingState.FINISHED)
        val record = ShadowSelreTraEngine.records.getValue(id)
        assertEquals("Standup", record.title)
        assertTrue(record.summary.startsWith("## Standup"))
        assertTrue(java.io.File(record.audioFile).exists())
    }

    @Test
    fun aPausedRecordingIsKeptWhenItsScreenStartsAgain() {
        service.pauseRecording()
        val id = service.recordId
        // Identity check: starting again hands back the live paused session, not a new one.
        assertTrue(SelreTraHolder.startSession() === service)
        assertEquals(RecordingState.PAUSED, service.state)
        assertEquals(id, service.recordId)
    }

    @Test
    fun stopFallsBackAfterSixtySecondsWithoutTheEnginesCompletion() {
        // The engine's completion never reaches the service: its callback is a silent one before the stop.
        SelreTraEngine.setRecordingCallback(Proxy.newProxyInstance(javaClass.classLoader,
            arrayOf(SelreTraEngine.NativeRecordingCallback::class.java)) { _, _, _ -> null } as SelreTraEngine.NativeRecordingCallback)
        service.stopRecording()
        // 59 s of looper time, so a fallback that fired early would already show FINISHED here.
        idleFor(59_000)
        assertEquals(RecordingState.STOPPING, service.state)
        // The last second reaches 60 s, and the service finishes on its own without the engine.
        idleFor(1_000)
        assertEquals(RecordingState.FINISHED, service.state)
    }

    @Test
    fun interruptionPausesAfterTenSecondsUnlessFocusReturns() {
        // The focus-lost task starts a 10 s countdown; focus coming back at 9 s cancels it, so at
        // 11 s the session is still recording.
        ConnectionWarningTask(7, 1, 3, "focus lost", service).invoke()
        idleFor(9_000)
        ConnectionWarningTask(8, 1, 3, "focus back", service).invoke()
        idleFor(2_000)
        assertEquals(RecordingState.RECORDING, service.state)
        ConnectionWarningTask(7, 1, 3, "focus lost", service).invoke()
        // A second loss left alone for the full 10 s pauses the session.
        idleFor(10_000)
        assertEquals(RecordingState.PAUSED, service.state)
    }

    @Test
    fun notificationTextFollowsTheState() {
        // The foreground service is created and started so that its notification exists and its
        // stop-self can be checked at the end.
        val fg = Robolectric.buildService(RecordingForegroundService::class.java).create().startCommand(0, 1).get()
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        fun text() = shadowOf(nm.getNotification(10001)).contentText.toString()
        service.pauseRecording()
        assertEquals("Paused", text())
        Thread.sleep(650)
        service.resumeRecording()
        assertEquals("Recording", text())
        // 1.5 s of looper time lets an elapsed time appear as minutes and two-digit seconds, for
        // example Recording 0:01.
        idleFor(1_500)
        assertTrue(text(), text().matches(Regex("Recording \\d+:\\d\\d")))
        service.stopRecording()
        assertEquals("Saving", text())
        awaitState(RecordingState.FINISHED)
        // Once the session is finished, the foreground service has stopped itself.
        assertTrue(shadowOf(fg).isStoppedBySelf)
    }
}
