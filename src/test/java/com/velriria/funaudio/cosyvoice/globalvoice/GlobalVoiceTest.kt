package com.velriria.funaudio.cosyvoice.globalvoice

import android.os.Looper
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoiceAccessibilityService.State
import host.GlobalVoiceHost
import host.Microphone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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
        assertTrue(service.window.isShowing)
        val audioMs = Microphone.play(app, wav)
        host.tapBubble()
        assertEquals(State.STARTING, service.state)
        GlobalVoiceHost.runStartedServices(app)
        assertEquals(State.RECORDING, service.state)
        Microphone.run(audioMs + 1000)
        host.tapBubble()
        for (i in 0 until 300) {
            if (!service.sessionActive) break
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(State.HIDDEN, service.state)
        assertTrue(host.field.text.toString().isNotBlank())
        // The bubble stays over the field for the next round.
        assertTrue(service.window.isShowing)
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
}
