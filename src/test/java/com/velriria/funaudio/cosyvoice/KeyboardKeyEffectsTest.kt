/*
 * Checks two things: the held delete key repeats, and the vibration and key bubble follow the
 * key-effect settings screen. touch() sends single raw down or up events at a key's position taken
 * from the keyboard's active geometry. hold() advances the main looper's clock, so all timing is
 * simulated rather than waited for.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.os.SystemClock
import android.view.HapticFeedbackConstants
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.activities.KeyEffectSettingsActivity
import haptics.HapticState
import host.ImeHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardKeyEffectsTest {

    private fun bind() = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)

    /**
     * Down and up are separate calls so a test can hold a key between them. The key is found by
     * its label in activeGeometry.
     */
    private fun ImeHost.touch(label: String, action: Int) {
        val kb = keyboard()
        val g = kb.activeGeometry!!
        val i = g.labels.indexOf(label)
        val t = SystemClock.uptimeMillis()
        kb.dispatchTouchEvent(MotionEvent.obtain(t, t, action, g.getKeyX(i), g.getKeyY(i), 0))
    }

    /**
     * Runs everything posted to the main looper within ms milliseconds of simulated time.
     */
    private fun hold(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun heldDeleteRepeatsUntilReleased() {
        val host = bind()
        host.type("{中/英}hello ")
        host.touch("⌫", MotionEvent.ACTION_DOWN)
        // The delete key's long press comes at 400 ms.
        hold(400 - 10L)
        assertEquals("hello ", host.field.text.toString())
        // 50 ms after the long press, then every 50 ms: three deletes.
        hold(10L + 3 * 50 + 20)
        assertEquals("hel", host.field.text.toString())
        host.touch("⌫", MotionEvent.ACTION_UP)
        // After release, another 500 ms pass without any further delete.
        hold(500)
        assertEquals("hel", host.field.text.toString())
        // A tap still deletes one.
        host.type("{⌫}")
        assertEquals("he", host.field.text.toString())
    }

    @Test
    fun keyPressEffectsFollowTheKeyEffectSettings() {
        val host = bind()
        val kb = host.keyboard()
        val settings = Robolectric.buildActivity(KeyEffectSettingsActivity::class.java).setup().get()
        // Clicking this row flips HapticState.isHapticEnabled. The guarded clicks below start from
        // both effects off, whatever earlier tests left.
        val vibration = settings.findViewById<android.view.View>(R.id.key_effect_option_row)
        // Both switched off on the settings screen: no vibration, no bubble.
        if (HapticState.isHapticEnabled) vibration.performClick()
        if (AppPreferences.isKeyBubbleEnabled(settings)) settings.toggleBubbleEnabled()
        host.touch("a", MotionEvent.ACTION_DOWN)
        // -1 from the shadow means no haptic feedback was performed, and a bubbleKeyIndex of -1
        // means no bubble.
        assertEquals(-1, shadowOf(kb).lastHapticFeedbackPerformed())
        assertEquals(-1, kb.bubbleKeyIndex)
        host.touch("a", MotionEvent.ACTION_UP)

        vibration.performClick()
        settings.toggleBubbleEnabled()
        host.touch("b", MotionEvent.ACTION_DOWN)
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(kb).lastHapticFeedbackPerformed())
        assertTrue(kb.bubbleKeyIndex >= 0)
        // With both effects on, the bubble sits on the pressed key, and it is cleared again on
        // release.
        assertEquals(kb.touchedKeyIndex, kb.bubbleKeyIndex)
        host.touch("b", MotionEvent.ACTION_UP)
        assertEquals(-1, kb.bubbleKeyIndex)
        // Both taps typed their letters, whether the effects were off or on.
        assertEquals("ab", host.field.text.toString())
    }
}
