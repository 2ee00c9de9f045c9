/*
 * Opens the function panel from the voice page's Tools shortcut and taps its items by their shown
 * labels, checking which activity starts, which preferences change and which panel takes the
 * panel's place. Each test must call open first, because it creates the host that service and tap
 * read. tap asserts that the label was found and shown, then idles so the panel's handlers run.
 * started takes the next started activity from the application shadow. clearStyles empties
 * DictationStyleManager.styles after every test, since that shared value outlives a test that sets
 * it.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.view.View
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.MemoQuickLaunchActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.FunctionPanelView.Level
import com.velriria.funaudio.cosyvoice.ui.widgets.FunctionPanelView.Level2Page
import host.ImeHost
import host.Start
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FunctionPanelTest {

    private lateinit var host: ImeHost
    /**
     * A getter, so it reads host on each use; before open assigns host, the lateinit property
     * throws.
     */
    private val service get() = host.service as FunAudioInputMethodService

    /** The voice page's shortcut bar opens the function panel. */
    private fun open() {
        host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.voicePage()
        tap("Tools")
    }

    private fun tap(label: String) {
        assertTrue(label, Start.tapShown(host.activity, label))
        ImeHost.idle()
    }

    @After
    fun clearStyles() {
        DictationStyleManager.styles = emptyList()
    }

    private fun started() = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    @Test
    fun theMemoItemOpensTheMemoQuickLaunchAndClosesThePanel() {
        open()
        tap("Memos")
        val intent = started()
        assertEquals(MemoQuickLaunchActivity::class.java.name, intent.component!!.className)
        assertEquals("function_panel", intent.getStringExtra("page_source"))
        assertEquals(View.GONE, service.functionPanel!!.visibility)
    }

    @Test
    fun unpaidPresetsStayLockedAndRouteToTheStylePageWhileAFreeOneOrACustomStyleIsSelected() {
        // One custom style, Pirate with id s1, is listed beside the presets under More.
        DictationStyleManager.styles = listOf(DictationStyleItem("s1", "Pirate", "arr"))
        open()
        tap("More")
        // Deep polish is locked, so tapping it opens MainActivity at the skill_style page with
        // heavy as the style to unlock; the output mode then reads POLISH.
        tap("Deep polish")
        val intent = started()
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        assertEquals("skill_style", intent.getStringExtra("navigate_to"))
        assertEquals("heavy", intent.getStringExtra("unlock_style_id"))
        assertEquals(AppPreferences.OutputMode.POLISH, AppPreferences.getOutputMode(service))
        tap("Tools")
        tap("More")
        // Original is free, so it is selected at once and the panel closes; Pirate then sets STYLE
        // mode with s1 as the polish style.
        tap("Original")
        assertEquals(AppPreferences.OutputMode.ORIGINAL, AppPreferences.getOutputMode(service))
        assertEquals(View.GONE, service.functionPanel!!.visibility)
        tap("Tools")
        tap("More")
        tap("Pirate")
        assertEquals(AppPreferences.OutputMode.STYLE, AppPreferences.getOutputMode(service))
        assertEquals("s1", AppPreferences.getPolishStyle(service))
    }

    @Test
    fun theClipboardItemShowsTheClipboardPanelInThePanelsStead() {
        open()
        assertTrue(Start.tap(service.functionPanel!!, "Clipboard"))
        ImeHost.idle()
        assertEquals(View.GONE, service.functionPanel!!.visibility)
        assertEquals(View.VISIBLE, service.voicePanel!!.clipboardPanel!!.visibility)
    }

    @Test
    fun theKeyboardHeightItemShowsTheHeightAdjustOverlayAndClosesThePanel() {
        open()
        tap("Keyboard height")
        assertEquals(View.GONE, service.functionPanel!!.visibility)
        val overlay = service.voicePanel!!.popupPanel
        assertEquals(listOf(View.VISIBLE, "Reset", "Save"), listOf(overlay.visibility, overlay.titleView!!.text, overlay.hintView!!.text))
    }

    @Test
    fun levelsSwitchByTheirItemsAndFollowTheSelectedLanguages() {
        open()
        val panel = service.functionPanel!!
        tap("Languages")
        assertEquals(Level.LEVEL2, panel.currentLevel)
        assertEquals(Level2Page.KEYBOARD_LAYOUT, panel.currentLevel2Page)
        tap("Back")
        assertEquals(Level.LEVEL1, panel.currentLevel)
        // After selected_languages becomes zh,en, tapShown still finds and taps Languages, while
        // More is no longer shown.
        service.getSharedPreferences("keyboard_settings", Context.MODE_PRIVATE).edit()
            .putString("selected_languages", "zh,en").commit()
        ImeHost.idle()
        assertTrue(Start.tapShown(host.activity, "Languages") && !Start.tapShown(host.activity, "More"))
    }
}
