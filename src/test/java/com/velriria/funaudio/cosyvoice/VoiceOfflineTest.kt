/*
 * Drives the keyboard's voice panel through a hosted input method service and a scripted
 * microphone to check what happens in three network cases: the network is off when recording
 * starts, it comes back during recording, or it drops before the stop. It also checks how a
 * sign-in failure from the voice task is shown. Each test switches to the voice tab, sets
 * connectivity with ImeHost.network and plays the bundled WAV into the microphone. One tap on the
 * voice area starts recording and a second tap stops it. Results are read from the panel's status
 * line, its message card and action button, the bound text field and the newest history entry.
 * Recognition finishes off the main thread, so the looper is idled or polled between the stop and
 * the assertions.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView.PanelState
import host.ImeHost
import host.Microphone
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowVoiceInputManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceOfflineTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The !! makes a missing WAV resource fail at once with a NullPointerException, rather than
     * later inside playback.
     */
    private val wav: String get() = javaClass.getResource("/audio/one_two_three.wav")!!.path

    /**
     * Runs one full dictation round: it queues the audio and taps to start. It can cut the network
     * right after the start. It then lets the microphone run for the clip plus a second of
     * trailing silence and taps again to stop. Callers must already be on the voice tab so that
     * voicePanel is non-null.
     */
    private fun record(host: ImeHost, offlineAfterStart: Boolean = false) {
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        // play returns the clip length in milliseconds, which is used only to size how long the
        // microphone runs.
        val audioMs = Microphone.play(app, wav)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        // Cutting the network only after the start tap sends the round down the online path that
        // fails at the stop, not the offline-recording path.
        if (offlineAfterStart) ImeHost.network(app, false)
        Microphone.run(audioMs + 1000)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
    }

    /**
     * Polls done up to 300 times, 50 ms apart, which is about 15 seconds. The main looper is idled
     * after each sleep so that callbacks posted from recognition threads run. On timeout it
     * returns silently, so the assertions that follow are what report a round that never finished.
     */
    private fun awaitUntil(done: () -> Boolean) {
        for (i in 0 until 300) {
            if (done()) return
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun offlineTheRoundIsKeptAndTranscribedLater() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        // The network is off before the tap, so the start takes the offline branch and shows the
        // hint checked next.
        ImeHost.network(app, false)
        val audioMs = Microphone.play(app, wav)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        assertEquals("No network: recording offline, transcribe it later", panel.binding.statusText.text.toString())
        Microphone.run(audioMs + 1000)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        assertEquals(PanelState.PROCESSING, panel.panelState)
        // A second after the stop the panel rests and its card offers the transcription; nothing is committed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(PanelState.IDLE, panel.panelState)
        assertEquals("Recorded offline. Transcribe it once you are online", panel.binding.messageText.text.toString())
        assertEquals("Transcribe", panel.binding.actionButton.text.toString())
        assertEquals("", host.field.text.toString())
        // Online again, Transcribe recognises the kept recording into the field and the history.
        ImeHost.network(app, true)
        panel.binding.actionButton.performClick()
        assertEquals(View.GONE, panel.binding.contentPanel.visibility)
        assertEquals("Transcribing the offline recording…", panel.binding.statusText.text.toString())
        // Transcription runs off the main thread, so the field is polled instead of being checked
        // after a single idle.
        awaitUntil { host.field.text.isNotEmpty() }
        // query(1, 0) gives the newest history entry, and its text must equal what was committed
        // to the field.
        assertEquals(host.field.text.toString(), HistoryManager.query(1, 0)[0].text)
        // Its words delivered, the status line rests again.
        assertEquals("Tap to speak", panel.binding.statusText.text.toString())
    }

    @Test
    fun theOfflineBranchFollowsTheNetworkAtStartAndAtStop() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        // Started offline, the network back while recording: the hint goes, the stop recognises at once.
        ImeHost.network(app, false)
        val audioMs = Microphone.play(app, wav)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        ImeHost.network(app, true)
        // Idling lets the connectivity change reach the panel before the status line is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Listening… tap to stop", panel.binding.statusText.text.toString())
        Microphone.run(audioMs + 1000)
        ImeHost.tap(panel.binding.voiceArea, 10f, 10f)
        // An online recognition rests in COMPLETED after committing, unlike the offline round,
        // which rested in IDLE.
        awaitUntil { panel.panelState == PanelState.COMPLETED }
        val text = host.field.text.toString()
        assertEquals(text, HistoryManager.query(1, 0)[0].text)
        // Started online, lost before the stop: the server is not reached and the card leads to the network settings.
        record(host, offlineAfterStart = true)
        // The error card appears asynchronously after the stop, so its visibility is polled.
        awaitUntil { panel.binding.contentPanel.visibility == View.VISIBLE }
        assertEquals("No network connection. Check it and try again", panel.binding.messageText.text.toString())
        panel.binding.actionButton.performClick()
        // The card's action starts the system wireless-settings activity, which is read back as
        // the application's next started activity.
        assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
        // The failed round commits nothing, so the field still holds the first round's text.
        assertEquals(text, host.field.text.toString())
    }

    @Test
    fun aSignInFailureLeadsToSignInAgain() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.type("{tab:voice}")
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        // The two flags make the next voice task fail with code 401, and the panel turns that into
        // the sign-in card checked below.
        ShadowVoiceInputManager.failNextTask = true
        ShadowVoiceInputManager.failNextCode = 401
        record(host)
        awaitUntil { panel.binding.contentPanel.visibility == View.VISIBLE }
        assertEquals("Sign in again to use voice input", panel.binding.messageText.text.toString())
        assertEquals("Sign in", panel.binding.actionButton.text.toString())
        panel.binding.actionButton.performClick()
        val started: Intent = shadowOf(app).nextStartedActivity
        // The same click that opens MainActivity also dismisses the card.
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals(View.GONE, panel.binding.contentPanel.visibility)
    }
}
