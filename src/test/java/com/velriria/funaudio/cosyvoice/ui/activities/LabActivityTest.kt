/*
 * Opens LabActivity from the Settings tab's lab row and checks that the minimal-input row and its
 * switch both toggle the stored setting, and that the theme row starts ThemePreviewActivity. Both
 * settings are read straight from app_setting_prefs, so the test checks the keys as well as the
 * AppPreferences accessors.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Looper
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LabActivityTest {

    @Test
    fun settingsRowOpensLabWhoseSwitchStoresMinimalInputAndThemeRowOpensThePreview() {
        val host = Robolectric.buildActivity(SettingsHostActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        (host.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment).binding!!.rowLab.performClick()
        // The lab screen is built from the intent that the row click started.
        val a = Robolectric.buildActivity(LabActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()

        val minimal = a.findViewById<View>(R.id.lab_minimal_input_row)
        // Minimal input starts off.
        assertFalse(minimal.findViewById<SwitchCompat>(R.id.setting_row_switch).isChecked)
        // A click on the row turns it on; the stored value, the accessor and the switch all read
        // true afterwards.
        minimal.performClick()
        assertTrue(AppPreferences.isVoiceMinimalInputEnabled(a))
        val prefs = a.getSharedPreferences("app_setting_prefs", 0)
        assertTrue(prefs.getBoolean("voice_minimal_input_enabled", false))
        // Turning it on resets the last minimal form to the bubble.
        assertTrue(prefs.getBoolean("voice_minimal_last_form_bubble", false))
        assertTrue(minimal.findViewById<SwitchCompat>(R.id.setting_row_switch).isChecked)
        // A click on the switch turns it off again, just as the row click did.
        minimal.findViewById<SwitchCompat>(R.id.setting_row_switch).performClick()
        assertFalse(AppPreferences.isVoiceMinimalInputEnabled(a))

        a.findViewById<View>(R.id.lab_theme_row).performClick()
        // The theme row starts ThemePreviewActivity, which is checked by the component's class
        // name.
        assertEquals(ThemePreviewActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }
}
