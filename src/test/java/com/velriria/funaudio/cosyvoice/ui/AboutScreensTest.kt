/*
 * Robolectric tests for the about area that opens from settings. They cover the version row's
 * debug toggle and copy, the permissions row, the community screen's copyable ids and saved QR
 * image, and the co-creation switches. Each test builds an activity with start and then checks
 * results through started intents from shadowOf(...).nextStartedActivity, the system clipboard, or
 * the state held by AppPreferences and CoCreationManager.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import shadows.ShadowAccountManager

@RunWith(RobolectricTestRunner::class)
class AboutScreensTest {

    /**
     * Runs every task currently queued on the main looper.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Builds the activity through setup() and flushes the looper, so startup work has run before
     * any assertion.
     */
    private fun <T : android.app.Activity> start(c: Class<T>): T = Robolectric.buildActivity(c).setup().get().also { idle() }

    /**
     * Reads the first item of the primary clip as text; the !! fails the test when nothing was
     * copied.
     */
    private fun clip(c: Context) =
        (c.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()

    @Test
    fun settingsOpensAboutWhoseVersionRowTogglesDebugAndCopies() {
        val host = start(SettingsHostActivity::class.java)
        val settings = host.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
        settings.binding!!.rowAbout.performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        val about = start(AboutActivity::class.java)
        val version = about.binding.versionRow.root
        // The debug flag is persisted, so the test records its starting value rather than assuming
        // one.
        val debugBefore = AppPreferences.isDebugMode(about)
        val labelBefore = version.findViewById<TextView>(R.id.valueText).text.toString()
        // The version shown is the one the update check compares against (2.4.1, build 60080112).
        assertTrue(labelBefore.startsWith("2.4.1(60080112)"))
        // Four taps leave the flag unchanged and the fifth flips it.
        repeat(4) { version.performClick() }
        assertEquals(debugBefore, AppPreferences.isDebugMode(about))
        version.performClick()
        assertEquals(!debugBefore, AppPreferences.isDebugMode(about))
        // The label must change along with the mode.
        assertNotEquals(labelBefore, version.findViewById<TextView>(R.id.valueText).text.toString())
        assertEquals(if (debugBefore) View.GONE else View.VISIBLE, about.binding.debugRow.root.visibility)

        version.performLongClick()
        // A long press must copy exactly the label that getVersionLabel returns.
        assertEquals(about.getVersionLabel(), clip(about))

        about.binding.row6.root.performClick()
        assertEquals(AppPermissionsActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)
    }

    @Test
    fun permissionsRowOpensThisAppsSystemPage() {
        val a = start(AppPermissionsActivity::class.java)
        a.findViewById<View>(R.id.permission_setting).performClick()
        val intent = shadowOf(a).nextStartedActivity
        // The intent must open the system app details page for this package, through a package:
        // URI.
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", intent.action)
        assertEquals("package:" + a.packageName, intent.dataString)
    }

    @Test
    fun communityCopiesTheTappedGroupId() {
        val a = start(CommunityActivity::class.java)
        a.findViewById<View>(R.id.second_row).performClick()
        // Tapping the second row first and then the first proves that each tap replaces the clip
        // instead of keeping the earlier one.
        assertEquals("100000000002", clip(a))
        a.findViewById<View>(R.id.first_row).performClick()
        assertEquals("100000000001", clip(a))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun communityLongPressSavesTheQrToPicturesOnce() {
        val a = start(CommunityActivity::class.java)
        val logo = a.findViewById<View>(R.id.logo)
        logo.performLongClick()
        // The second long press must not add another image, so the MediaStore query must find
        // exactly one row.
        assertTrue(a.qrSaved)
        logo.performLongClick()
        a.contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertEquals(1, it.count)
        }
    }

    @Test
    fun coCreationSwitchesUpdateThePermissionsAndHideTheSectionWhenAllOn() {
        // A signed-in account is set up before the about screen starts, and the co-creation row is
        // then expected to be visible.
        ShadowAccountManager.signIn("u-7")
        val about = start(AboutActivity::class.java)
        assertEquals(View.VISIBLE, about.binding.coCreationRow.root.visibility)
        about.binding.coCreationRow.root.performClick()
        assertEquals(CoCreationActivity::class.java.name, shadowOf(about).nextStartedActivity.component!!.className)

        val a = start(CoCreationActivity::class.java)
        // Both rows hold a switch with the same id, so each switch is looked up inside its own
        // row.
        val dictation = a.findViewById<View>(R.id.dictation_row).findViewById<SwitchCompat>(R.id.switch_wap)
        val record = a.findViewById<View>(R.id.record_row).findViewById<SwitchCompat>(R.id.switch_wap)
        assertFalse(dictation.isChecked)
        dictation.performClick()
        idle()
        assertTrue(CoCreationManager.isDictationAudioEnabled())
        assertFalse(CoCreationManager.isRecordAudioEnabled())
        // With only dictation on, the section stays visible; turning record on as well hides it.
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.audio_section).visibility)
        record.performClick()
        idle()
        assertTrue(CoCreationManager.isRecordAudioEnabled())
        assertEquals(View.GONE, a.findViewById<View>(R.id.audio_section).visibility)
    }
}
