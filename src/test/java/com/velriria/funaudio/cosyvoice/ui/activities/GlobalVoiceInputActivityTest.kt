/*
 * Exercises the permission flow behind GlobalVoiceInputActivity's switch. start() taps the control
 * and runs the looper, which shows a GlobalVoicePermissionSheet for the first missing permission.
 * Tapping the sheet's positive button opens that permission's settings page, and
 * GlobalVoiceHost.allowSettings then grants it as if the user had. The activity keeps a session
 * while the flow runs and clears it when everything is granted, when the user declines, or when
 * the time spent in settings runs out.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Looper
import android.provider.Settings
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoiceAccessibilityService
import com.velriria.funaudio.cosyvoice.globalvoice.GlobalVoicePermissionSheet
import com.velriria.funaudio.cosyvoice.globalvoice.Permission
import host.GlobalVoiceHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class GlobalVoiceInputActivityTest {

    /**
     * 500 ms of looper time lets the flow's delayed steps run between taps.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))

    /**
     * The cast is nullable, so a missing sheet gives null and callers choose between !! and an
     * assertNull.
     */
    private fun sheet(a: GlobalVoiceInputActivity) =
        a.supportFragmentManager.findFragmentByTag("global_voice_permission_explanation") as GlobalVoicePermissionSheet?

    private fun start(): GlobalVoiceInputActivity {
        val a = Robolectric.buildActivity(GlobalVoiceInputActivity::class.java).setup().get()
        (a.binding.a as TextView).performClick()
        idle()
        return a
    }

    @Test
    fun overlayThenAccessibilityThenBatteryAreAskedInTurnUntilAllAreOn() {
        // Cleared so that the later non-null check shows the service was set during this flow.
        GlobalVoiceAccessibilityService.instance = null
        val a = start()
        val asked = mutableListOf<Permission>()
        // Each round takes the sheet for the next missing permission, accepts it and grants it,
        // three rounds in total.
        for (i in 0 until 3) {
            val sheet = sheet(a)!!
            asked += sheet.permission
            sheet.requireView().findViewById<TextView>(R.id.btn_positive).performClick()
            idle()
            GlobalVoiceHost.allowSettings(a)
        }
        assertEquals(listOf(Permission.OVERLAY, Permission.ACCESSIBILITY, Permission.BACKGROUND), asked)
        // The accessibility step waited for the service to connect, which Android does once enabled.
        assertNotNull(GlobalVoiceAccessibilityService.instance)
        assertTrue(a.currentRules().allGranted())
        // The session is null again once every permission is granted.
        assertNull(a.session)
        assertEquals(a.getString(R.string.switch_on), (a.binding.a as TextView).text.toString())
    }

    @Test
    fun notNowOrStayingInSettingsPastTheDeadlineEndsTheFlow() {
        val a = start()
        // Declining clears the session and enables the tapped view again, so the flow can be
        // restarted.
        sheet(a)!!.requireView().findViewById<TextView>(R.id.btn_cancel).performClick()
        idle()
        assertNull(a.session)
        assertTrue((a.binding.a as TextView).isEnabled)
        // Again, and the settings page opened; the user stays there without allowing anything.
        (a.binding.a as TextView).performClick()
        idle()
        sheet(a)!!.requireView().findViewById<TextView>(R.id.btn_positive).performClick()
        idle()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(a).nextStartedActivityForResult.intent.action)
        val system = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation()
        // Pausing the activity happens as the settings page opens; the session stays alive while
        // the user is away.
        system.callActivityOnPause(a)
        assertNotNull(a.session)
        // Two minutes of looper time pass the deadline, which clears the session even without a
        // resume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        assertNull(a.session)
    }
}
