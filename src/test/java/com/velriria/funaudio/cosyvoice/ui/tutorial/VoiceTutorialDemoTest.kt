/*
 * Runs the voice-input tutorial's demo page and dictates into its field through the app's own
 * keyboard. `ImeHost` binds the input method service to the demo field, the keyboard is switched
 * to its voice panel, and `VoiceTap.dictate` feeds the WAV resource in as microphone audio. The
 * test then asserts that the field received text and that the Continue button became enabled.
 */
package com.velriria.funaudio.cosyvoice.ui.tutorial

import android.os.Looper
import android.view.View
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import host.ImeHost
import host.Microphone
import host.VoiceTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceTutorialDemoTest {

    /**
     * `getResource` returns null when the WAV is missing from the test resources, and then `!!`
     * throws.
     */
    private val wav: String get() = javaClass.getResource("/audio/one_two_three.wav")!!.path

    @Test
    fun theDemoFieldIsDictatedThroughTheKeyboardsVoicePanel() {
        val activity = Robolectric.buildActivity(VoiceInputTutorialActivity::class.java).setup().get()
        // Lets the page's posted focus request and keyboard request run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val demo = (activity.adapter.getTutorialFragment() as VoiceInputDemoFragment)._binding!!
        // The page focused its field and asked for the keyboard; Continue waits for text.
        assertTrue(demo.inputField.hasFocus())
        // Continue stays disabled while the field is empty.
        assertFalse(activity.binding.submitButton.isEnabled)
        val host = ImeHost(FunAudioInputMethodService::class.java, activity, demo.inputField)
        host.type("{tab:voice}")
        VoiceTap.dictate(host, Microphone.play(RuntimeEnvironment.getApplication(), wav))
        assertTrue(demo.inputField.text.isNotBlank())
        assertEquals(View.VISIBLE, demo.demoLayout.visibility)
        assertTrue(activity.binding.submitButton.isEnabled)
    }
}
