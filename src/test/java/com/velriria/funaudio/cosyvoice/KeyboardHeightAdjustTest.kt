/*
 * Covers the keyboard height manager reached through the voice panel: dragging the overlay's
 * strips, saving, resetting, and the bounds on height with a separate store per orientation. Each
 * result is read in three places that must agree: the laid-out heights of the candidate bar and
 * keys, the manager's own fields, and the ratios it writes to "keyboard_height_prefs". Each stored
 * height is a ratio of baseHeight, not pixels. A second service bound after saving reads those
 * preferences, which is how keeping the size for the next keyboard is checked.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
// A phone whose keyboard may grow past its base height (55% of the screen is above it).
@Config(qualifiers = "w360dp-h740dp")
class KeyboardHeightAdjustTest {

    private fun bind() = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)

    /**
     * This is the preference file the manager writes. The keys read below are
     * keyboard_height_ratio, keyboard_bottom_gap_ratio, keyboard_left_inset_ratio and
     * keyboard_height_ratio_land.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("keyboard_height_prefs", Context.MODE_PRIVATE)

    /** The candidate bar and the keys: the height the manager holds. */
    private fun keyboardHeight(service: FunAudioInputMethodService) =
        service.keyboardContainer!!.candidateBar!!.height + service.keyboardContainer!!.keyboardFrame!!.height

    /**
     * Gives the view's left edge on screen. Two views with equal values start at the same column.
     */
    private fun screenX(v: View) = IntArray(2).also { v.getLocationOnScreen(it) }[0]

    @Test
    fun draggingTheTopStripResizesTheKeyboardAndSaveKeepsItForTheNextKeyboard() {
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        val heights = service.voicePanel!!.heightManager!!
        val before = keyboardHeight(service)
        assertEquals(heights.currentHeight, before)
        // The keys, shown again, take the dragged height.
        host.type("{height}{height:top:30}{tab:拼}")
        ImeHost.idle()
        // Dragging the top strip down by 30 px shortens the keyboard by 30. For example, 700 px
        // becomes 670.
        assertEquals(before - 30, keyboardHeight(service))
        host.type("{height:Save}")
        assertEquals(View.GONE, service.voicePanel!!.popupPanel.visibility)
        // The saved value is (before - 30) divided by baseHeight. With before at 600 and a base of
        // 600, it is 570 / 600 = 0.95.
        assertEquals((before - 30f) / heights.baseHeight, prefs.getFloat("keyboard_height_ratio", 1f), 1e-4f)
        // A freshly bound service loads that ratio and lays out the same height.
        val next = bind().service as FunAudioInputMethodService
        assertEquals(before - 30, keyboardHeight(next))
    }

    @Test
    fun openedOnTheVoicePageTheOverlayShowsOverIt() {
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        host.type("{height}")
        val overlay = service.voicePanel!!.popupPanel
        // After {height}, the voice panel is visible and the overlay is shown in the same parent,
        // so it sits over the panel.
        assertEquals(View.VISIBLE, service.voicePanel!!.visibility)
        assertEquals(true, overlay.isShown)
        assertEquals(service.voicePanel!!.parent, overlay.parent)
    }

    @Test
    fun theFloatingAdjustOverlayShowsOverTheVoicePanelAndConfirmClosesIt() {
        val host = bind()
        val panel = (host.service as FunAudioInputMethodService).voicePanel!!
        host.type("{height:floating}")
        val overlay = panel.floatingAdjustOverlay!!
        // The floating overlay is added as a child of the voice panel itself, not as a sibling.
        assertEquals(listOf(View.VISIBLE, panel), listOf(overlay.visibility, overlay.parent))
        host.type("{height:Confirm}")
        // Confirm both removes the overlay from the panel and clears the panel's reference to it,
        // leaving the view GONE.
        assertNull(panel.floatingAdjustOverlay)
        assertNull(overlay.parent)
        assertEquals(View.GONE, overlay.visibility)
    }

    @Test
    fun resetPutsHeightGapAndInsetsBackToTheDefaults() {
        val host = bind()
        val service = host.service as FunAudioInputMethodService
        val heights = service.voicePanel!!.heightManager!!
        // The bottom strip raised: a shorter keyboard over a gap; the left strip moved in: an inset.
        host.type("{height}{height:bottom:-30}{height:left:20}")
        ImeHost.idle()
        // The overlay's card lies over the inset page, inset once.
        val panel = service.voicePanel!!
        assertEquals(screenX(panel), screenX(panel.popupPanel.getChildAt(0)))
        host.type("{height:Save}")
        ImeHost.idle()
        val container = service.keyboardContainer!!
        // The left inset is applied as the keys' left margin, and the bottom gap as the
        // container's bottom padding. After the 20 px drag the margin is 20.
        val keys = container.keyboardFrame!!.layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(20, keys.leftMargin)
        assertEquals(heights.bottomGapPx, container.paddingBottom)
        assertEquals(true, heights.bottomGapPx > 0)
        // Reset closes the overlay, sets margin and padding to 0, and puts the height back to
        // base. It stores the ratios 1, 0 and 0. The -1 defaults in the reads make a missing key
        // fail instead of passing.
        host.type("{height}{height:Reset}")
        ImeHost.idle()
        assertEquals(View.GONE, service.voicePanel!!.popupPanel.visibility)
        assertEquals(listOf(0, 0), listOf(keys.leftMargin, container.paddingBottom))
        assertEquals(heights.baseHeight, heights.currentHeight)
        assertEquals(listOf(1f, 0f, 0f), listOf(prefs.getFloat("keyboard_height_ratio", -1f),
            prefs.getFloat("keyboard_bottom_gap_ratio", -1f), prefs.getFloat("keyboard_left_inset_ratio", -1f)))
    }

    @Test
    fun heightStaysWithinBoundsAndIsStoredPerOrientation() {
        val service = bind().service as FunAudioInputMethodService
        val heights = service.voicePanel!!.heightManager!!
        // Portrait: at least 80% of the base, at most 55% of the screen.
        assertEquals((heights.baseHeight * 0.8f).toInt(), heights.minHeight)
        // A request below the minimum is raised to it. Setting 0 therefore stores the ratio 0.8.
        heights.setHeight(0)
        assertEquals(heights.minHeight, heights.currentHeight)
        assertEquals(0.8f, prefs.getFloat("keyboard_height_ratio", -1f), 1e-3f)
        heights.setHeight(100_000)
        // A request above the cap is lowered to 55% of the display height. A display 1000 px tall
        // caps at 550.
        assertEquals((service.resources.displayMetrics.heightPixels * 0.55f).toInt(), heights.currentHeight)
        heights.setHeight(heights.minHeight + 5)
        // A height just above the minimum is kept as the portrait ratio, to compare after coming
        // back from landscape.
        val portrait = heights.heightRatio
        // Landscape keeps its own ratio (none yet: the base), and grows no taller than the base.
        RuntimeEnvironment.setQualifiers("+land")
        heights.loadPrefs()
        assertEquals(heights.baseHeight, heights.currentHeight)
        heights.setHeight(heights.baseHeight + 50)
        // In landscape the cap is baseHeight itself, so base + 50 stays at base.
        assertEquals(heights.baseHeight, heights.currentHeight)
        // Setting minHeight in landscape writes 0.8 under the _land key only. The portrait ratio
        // read back afterwards is unchanged.
        heights.setHeight(heights.minHeight)
        RuntimeEnvironment.setQualifiers("+port")
        heights.loadPrefs()
        assertEquals(portrait, heights.heightRatio)
        assertEquals(0.8f, prefs.getFloat("keyboard_height_ratio_land", -1f), 1e-3f)
    }
}
