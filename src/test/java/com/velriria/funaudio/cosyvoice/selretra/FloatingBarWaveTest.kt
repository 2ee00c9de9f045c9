/*
 * Checks that the main screen's floating bar waveform follows the live microphone level while a
 * memo records, and returns to rest in silence. It reuses NewRecordActivityTest's helpers for
 * pausing frames, opening the recorder, polling and ending the session. setUp clears the
 * registered microphone bridge and the picture-in-picture flag, which are static and would
 * otherwise carry over from earlier tests.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.app.Application
import android.os.Looper
import app.selretra.view.PipTimerView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.AudioRecordBridge
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import host.Microphone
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
import java.time.Duration

/**
 * The floating bar's wave, in a process of its own: a memo finished by an earlier test may still
 * be completing on the engine's threads, and the bar listens to the shared microphone bridge.
 */
@RunWith(RobolectricTestRunner::class)
class FloatingBarWaveTest {

    private val app: Application get() = RuntimeEnvironment.getApplication()
    private val pages = NewRecordActivityTest()

    @Before
    fun setUp() {
        pages.pauseFrames()
        // As at the app's start no microphone bridge is registered: the memo registers its own.
        AudioRecordBridge.registeredBridge = null
        FloatingBarState.pipActive = false
    }

    @After
    fun endSession() = pages.endSession()

    @Test
    fun theFloatingBarsWaveFollowsTheMicrophoneWhileTheMemoRecords() {
        // Privacy consent is stored first, as in every test here that reads floatingBar.
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // steady keeps the microphone feeding for the whole test, and its level is then set
        // through Microphone.amplitude.
        Microphone.steady(app)
        val recorder = pages.openRecorder()
        val bar = main.get().floatingBar!!.pipView as PipTimerView
        // Out of picture-in-picture, the page left, the main screen shows the bar.
        recorder.onBackPressedDispatcher.onBackPressed()
        recorder.onPictureInPictureModeChanged(true, recorder.resources.configuration)
        recorder.onPictureInPictureModeChanged(false, recorder.resources.configuration)
        // 2.1 s of capture lets the bar attach and its wave become active before the level
        // changes.
        Microphone.run(2100)
        assertTrue(bar.isAttachedToWindow)
        val wave = bar.waveformView
        assertTrue(wave.active)
        // Half full scale is -6 dB; the frames ease the bars there, and back to rest in silence.
        Microphone.amplitude = 16384
        pages.idleUntil { wave.smoothedVolume > 0f }
        // 0.947 is (60 - 6.02) / 57, because 16384 is half of the 16-bit full scale 32768, which
        // is -6.02 dB.
        assertEquals(0.947f, wave.smoothedVolume, 0.001f)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertEquals(0.947f, wave.volume, 0.001f)
        Microphone.amplitude = 0
        // Silence brings the delivered level to 0 first, and two more seconds of frames bring the
        // drawn volume down as well.
        pages.idleUntil { wave.smoothedVolume == 0f }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000))
        assertEquals(0f, wave.volume, 0.001f)
    }
}
