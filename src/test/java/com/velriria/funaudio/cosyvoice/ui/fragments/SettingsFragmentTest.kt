/*
 * SettingsHostActivity hosts SettingsFragment under the tag settings, so the tests can reach its
 * binding directly. Each test clicks a row and checks both the stored setting and what the screen
 * shows. Clipboard sync, clearing the user dictionary and logout each go through a
 * ConfirmDialogFragment that the confirm helper finds by tag and accepts. Logout recreates the
 * activity, so that test keeps the Robolectric controller to reach the new instance.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.velriria.funaudio.cosyvoice.AccountLogoutCoordinator
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.ClipboardHistoryManager
import com.velriria.funaudio.cosyvoice.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLog
import shadows.ShadowAccountManager
import shadows.ShadowClipboardHistoryManager
import shadows.ShadowHotwordManager
import shadows.ShadowKeyboardEngine
import java.io.FileOutputStream

/** The main screen's Settings tab, hosted alone. */
class SettingsHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The theme is set before super.onCreate, so the fragment's views inflate with
        // MaterialComponents attributes.
        setTheme(R.style.Theme_MaterialComponents_DayNight_NoActionBar)
        super.onCreate(savedInstanceState)
        // The fragment is added only on a fresh start; after recreation the fragment manager
        // restores the existing one, so a second one is never stacked.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, SettingsFragment(), "settings").commitNow()
        }
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsFragmentTest {

    private fun open(): SettingsHostActivity =
        Robolectric.buildActivity(SettingsHostActivity::class.java).setup().get().also { idle() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun settings(a: SettingsHostActivity) =
        a.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment

    private fun confirm(a: SettingsHostActivity, tag: String) {
        // The cast fails the test if no dialog with that tag is showing.
        val dialog = a.supportFragmentManager.findFragmentByTag(tag) as ConfirmDialogFragment
        dialog.binding!!.confirmBtn.performClick()
        idle()
    }

    @Test
    fun togglesWriteTheStoredValueAndRedrawTheSwitch() {
        val a = open()
        val b = settings(a).binding!!
        // Defaults: enter-to-send starts off, automatic hot words on and auto space on; each row
        // click flips both the stored value and its switch.
        assertFalse(b.switchEnterSend.isChecked)
        b.rowEnterSend.performClick()
        assertTrue(AppPreferences.isEnterKeySendEnabled(a))
        assertTrue(b.switchEnterSend.isChecked)

        assertTrue(b.switchAutoHotword.isChecked)
        b.rowAutoHotword.performClick()
        assertFalse(com.velriria.funaudio.cosyvoice.HotwordManager.isAutoHotwordUserEnabled())
        assertFalse(b.switchAutoHotword.isChecked)

        assertTrue(b.switchAutoSpace.isChecked)
        b.rowAutoSpace.performClick()
        assertFalse(AppPreferences.isKeyboardAutoSpaceEnabled(a))
        assertFalse(b.switchAutoSpace.isChecked)

        val root = a.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        FileOutputStream("target/settings.png").use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun clipboardSyncTurnsOnOnlyAfterConfirmAndShowsTheTopbarRow() {
        val a = open()
        val b = settings(a).binding!!
        assertEquals(View.GONE, b.rowClipboardTopbar.visibility)
        b.rowClipboardSync.performClick()
        idle()
        // The first tap only shows the confirm dialog; sync stays off until it is confirmed.
        assertFalse(ClipboardHistoryManager.isSyncEnabled(a))
        confirm(a, "confirm_clipboard_sync")
        assertTrue(ClipboardHistoryManager.isSyncEnabled(a))
        assertTrue(b.switchClipboardSync.isChecked)
        assertEquals(View.VISIBLE, b.rowClipboardTopbar.visibility)

        // Turning it off asks again, then clears what was stored.
        ShadowClipboardHistoryManager.entries[""] = mutableListOf(arrayOf("1", "0", "copied"))
        b.rowClipboardSync.performClick()
        idle()
        confirm(a, "confirm_clipboard_sync")
        assertFalse(ClipboardHistoryManager.isSyncEnabled(a))
        assertTrue(ClipboardHistoryManager.listHistory(a).isEmpty())
        assertEquals(View.GONE, b.rowClipboardTopbar.visibility)
    }

    @Test
    fun clearUserDictionaryAsksFirstThenClears() {
        // Learning a word creates the default user dictionary, so clearing has something to
        // remove.
        ShadowKeyboardEngine.learn("default", "velriria")
        val a = open()
        settings(a).binding!!.rowClearUserDict.performClick()
        idle()
        assertNotNull(a.supportFragmentManager.findFragmentByTag("confirm_clear_user_dict"))
        // The dictionary is still there while the confirm dialog waits.
        assertTrue(ShadowKeyboardEngine.userDicts.containsKey("default"))

        confirm(a, "confirm_clear_user_dict")
        // Clearing finishes asynchronously, so this polls up to 100 times at 10 ms, idling the
        // looper each round.
        for (i in 0 until 100) {
            if (!ShadowKeyboardEngine.userDicts.containsKey("default")) break
            Thread.sleep(10); idle()
        }
        assertFalse(ShadowKeyboardEngine.userDicts.containsKey("default"))
    }

    @Test
    fun logoutConfirmLogsOutAndTheCardShowsAnonymous() {
        ShadowAccountManager.signIn("u-42")
        // The controller is kept because logout recreates the activity, and controller.get() then
        // returns the new instance.
        val controller = Robolectric.buildActivity(SettingsHostActivity::class.java).setup()
        val a = controller.get()
        idle()
        val b = settings(a).binding!!
        assertEquals(View.VISIBLE, b.rowLogout.visibility)
        assertEquals("u-42", b.tvUserName.text.toString())

        b.rowLogout.performClick()
        idle()
        confirm(a, "confirm_logout")
        idle()
        assertEquals(AccountManager.AccountState.ANONYMOUS, AccountManager.getState())
        // The in-progress flag is back to false once logout has finished.
        assertFalse(AccountLogoutCoordinator.logoutInProgress.get())
        // Every participant (clipboard, dictation style, regional SDK) cleared its part.
        assertTrue(ShadowLog.getLogsForTag("AccountLogoutCoordinator").any { it.msg.contains("reason=local_cleared") })
        // The activity was recreated: its new Settings tab shows the signed-out card.
        assertTrue(controller.get() !== a)
        // The recreated activity holds a new Settings fragment, whose card is read here.
        val card = settings(controller.get()).binding!!
        assertEquals(View.GONE, card.rowLogout.visibility)
        assertEquals(a.getString(R.string.settings_user_not_signed_in), card.tvUserName.text.toString())
    }
}
