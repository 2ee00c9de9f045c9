/*
 * Follows the Settings tab's key-effect row into KeyEffectSettingsActivity and checks that each
 * option row flips one stored preference together with its shown switch. The activity is built
 * from the intent the settings fragment started, so the test also confirms that the row leads to
 * this screen. Haptic state is held both in HapticState and in the keyboard_settings prefs, and
 * the application's onCreate loads the static value from the prefs.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsHostActivity
import haptics.HapticState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyEffectSettingsTest {

    @Test
    fun settingsRowOpensKeyEffectsAndEachRowFlipsItsStoredValue() {
        val host = Robolectric.buildActivity(SettingsHostActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val settings = host.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment
        settings.binding!!.rowKeyEffect.performClick()
        val intent = shadowOf(host).nextStartedActivity
        // Building the activity from the captured intent runs the screen exactly as the row would
        // launch it.
        val a = Robolectric.buildActivity(KeyEffectSettingsActivity::class.java, intent).setup().get()

        val option = a.findViewById<android.view.View>(R.id.key_effect_option_row)
        // Haptics start on. One click turns them off in memory, under haptic_feedback_enabled in
        // keyboard_settings, on the switch and in the state text.
        option.performClick()
        assertFalse(HapticState.isHapticEnabled)
        assertFalse(a.getSharedPreferences("keyboard_settings", 0).getBoolean("haptic_feedback_enabled", true))
        assertFalse(option.findViewById<SwitchCompat>(R.id.setting_row_switch).isChecked)
        assertEquals(a.getString(R.string.setting_key_effect_off), option.findViewById<TextView>(R.id.setting_row_state).text.toString())
        // The app's next start reads the switch back.
        HapticState.isHapticEnabled = true
        // Running the application's startup again copies the stored false back over the true set
        // just above.
        a.application.onCreate()
        assertFalse(HapticState.isHapticEnabled)

        // The switch itself runs the same toggle as the row.
        val bubble = a.findViewById<android.view.View>(R.id.key_effect_bubble_row)
        // The bubble starts enabled: a click on the switch turns it off, and a click on the row
        // turns it back on.
        bubble.findViewById<SwitchCompat>(R.id.setting_row_switch).performClick()
        assertFalse(AppPreferences.isKeyBubbleEnabled(a))
        bubble.performClick()
        assertTrue(AppPreferences.isKeyBubbleEnabled(a))

        // Swipe-up numbers are stored under swipe_up_number_enabled in app_setting_prefs, which
        // defaults to true when unset.
        a.findViewById<android.view.View>(R.id.key_effect_swipe_up_row).performClick()
        assertFalse(AppPreferences.isSwipeUpNumberEnabled(a))
        assertFalse(a.getSharedPreferences("app_setting_prefs", 0).getBoolean("swipe_up_number_enabled", true))
    }
}
