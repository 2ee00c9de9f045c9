/*
 * Drives the shortcut chips above the voice panel through a Robolectric IME host on a Send field,
 * by tapping a chip by its label and then checking the field, the panel state, started intents and
 * visible views. Each test instance builds its own host and service. tap idles the main looper
 * after every tap, so a tap's effects are in place before the next assertion.
 */
package com.velriria.funaudio.cosyvoice

import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanelView
import host.ImeHost
import host.Microphone
import host.VoiceTap
import host.Start
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShortcutBarTest {

    private val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
    private val service = host.service as FunAudioInputMethodService

    /**
     * Returns false when no view with that label is shown, so a chip's absence can be asserted as
     * well as its action.
     */
    private fun tap(label: String): Boolean = Start.tapShown(host.activity, label).also { ImeHost.idle() }

    @Test
    fun theActionChipRedoesAnUndoneVoiceResultElseRestoresWhatTheDeleteSwipeCleared() {
        VoiceTap.dictate(host, Microphone.play(RuntimeEnvironment.getApplication(), javaClass.getResource("/audio/one_two_three.wav")!!.path))
        val words = host.field.text.toString()
        assertTrue(words.isNotEmpty())
        // The delete swipe empties the field of the dictated words; the chip then offers Redo for
        // the voice result it undid.
        host.type("{delswipe:-80}")
        assertEquals("", host.field.text.toString())
        assertTrue(tap("Redo"))
        assertEquals(words, host.field.text.toString())
        assertEquals(VoiceInputPanelView.PanelState.COMPLETED, service.voicePanel!!.panelState)
        host.field.setText("")
        // With the voice result gone, typed text is erased by the keyboard's swipe, so the chip
        // falls back to restoring what that swipe cleared.
        host.type("{中/英}hello {kbdelswipe:-80}")
        assertEquals("", host.field.text.toString())
        host.voicePage()
        assertTrue(tap("Restore"))
        assertEquals("hello ", host.field.text.toString())
        // Restore is offered only once: after it has put the text back, the chip is no longer
        // shown.
        assertFalse(tap("Restore"))
    }

    @Test
    fun theStylesChipShowsOnTheStylePageAndOpensIt() {
        host.voicePage()
        // Styles is not shown at first and appears only after Tools and More are tapped; its tap
        // starts MainActivity with the navigate_to extra checked below.
        assertFalse(tap("Styles"))
        assertTrue(tap("Tools") && tap("More") && tap("Styles"))
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("skill_style", intent.getStringExtra("navigate_to"))
        assertTrue(tap("Tools"))
    }

    @Test
    fun theCopiedChipOpensTheClipboardPanelWhoseDeleteAllAsksFirstAndHideCollapsesToTheBubble() {
        ClipboardHistoryManager.setSyncEnabled(service, "test", true)
        host.voicePage()
        host.type("{copy:hi}")
        // Delete all is not reachable until the clipboard panel has been opened from the chip.
        assertFalse(tap("Delete all"))
        assertTrue(tap(service.getString(R.string.copied_to_clipboard)))
        val panel = service.voicePanel!!.clipboardPanel!!
        assertEquals(View.VISIBLE, panel.visibility)
        assertTrue(tap("Delete all"))
        // Delete all does not clear at once; it shows the overlay panel that asks first.
        assertEquals(View.VISIBLE, panel.overlayPanel.visibility)
        assertTrue(tap("Hide"))
        assertTrue(service.bubbleView!!.isShowing)
    }

    @Test
    fun compactModePutsTheToolsButtonBesideTheCentredChipsOnlyWhileTheyLeaveRoom() {
        host.voicePage()
        ImeHost.idle()
        val bar = service.voicePanel!!.shortcutBar
        // Keeps only the relative horizontal bits, so START and END compare without vertical
        // gravity bits in the way.
        val gravity = { (bar.iconView!!.layoutParams as FrameLayout.LayoutParams).gravity and Gravity.RELATIVE_HORIZONTAL_GRAVITY_MASK }
        assertTrue(bar.compactMode)
        assertEquals(Gravity.START, gravity())
        ClipboardHistoryManager.setSyncEnabled(service, "test", true)
        // A longer copied text widens the centred chips until the tools button no longer fits
        // beside them, so compact mode ends and the button moves to END.
        host.type("{copy:a longer text}")
        ImeHost.idle()
        assertFalse(bar.compactMode)
        assertEquals(Gravity.END, gravity())
    }
}
