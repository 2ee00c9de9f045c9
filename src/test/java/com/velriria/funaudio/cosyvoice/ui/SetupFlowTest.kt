/*
 * Robolectric tests for the setup chain. InputMethodSetupActivity moves through its enable and
 * select steps, then starts the source, role, tutorial or main screen according to the completion
 * flags stored in voice_tutorial_prefs. The tests also cover MainActivity handing off to setup
 * until every flag is set, and the gate on each onboarding screen's continue button. Choreographer
 * frames are paused before each test, and time only moves when a test calls idle(ms). The
 * keyboard() helper fakes the system's input-method state so the setup polls can see it change.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.inputmethod.InputMethodInfo
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import app.support.InputMethodUtils
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.OnboardingRoleFragment
import com.velriria.funaudio.cosyvoice.ui.tutorial.VoiceInputTutorialActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import shadows.ShadowAccountManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SetupFlowTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun prefs() = app.getSharedPreferences("voice_tutorial_prefs", Context.MODE_PRIVATE)
    /**
     * Advances the paused main looper's clock by ms and runs every task that falls due, including
     * delayed ones such as the enable poll. With 0, only tasks already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Before
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** Lets the system report this app's keyboard as enabled (and, if asked, as the default). */
    private fun keyboard(default: Boolean) {
        val imm = app.getSystemService(InputMethodManager::class.java)
        shadowOf(imm).setEnabledInputMethodInfoList(
            listOf(InputMethodInfo(app.packageName, InputMethodUtils.SERVICE_CLASS_NAME, "FunType", null)))
        // Stored as package/service, the form in which the system records the default input
        // method.
        if (default) Settings.Secure.putString(app.contentResolver, Settings.Secure.DEFAULT_INPUT_METHOD,
            app.packageName + "/" + InputMethodUtils.SHORT_SERVICE_NAME)
    }

    @Test
    fun setupStep0OpensKeyboardSettingsAndStaysNotEnabled() {
        val a = Robolectric.buildActivity(InputMethodSetupActivity::class.java).setup().get()
        // Step 0 shows the first step's title, and only the primary button is usable.
        assertEquals(app.getString(R.string.settings_input_method_setup_step1_title), a.statusText.text)
        assertTrue(a.primaryButton.isEnabled); assertFalse(a.secondaryButton.isEnabled)
        a.primaryButton.performClick()
        // Keyboard settings are opened for a result, so the activity can react when the user comes
        // back.
        val sent = shadowOf(a).nextStartedActivityForResult
        assertEquals(Settings.ACTION_INPUT_METHOD_SETTINGS, sent.intent.action)
        assertEquals(81, sent.requestCode)
        // A full second of polling still finds the keyboard not enabled.
        idle(1000)
        // No input-method service is declared, so the app's own check says: not enabled.
        assertFalse(InputMethodUtils.isInputMethodEnabled(a))
        // While the keyboard stays disabled, polling continues, the step stays at 0 and the
        // activity stays open.
        assertTrue(a.polling); assertEquals(0, a.step); assertFalse(a.isFinishing)
    }

    @Test
    fun setupStepsMoveOnAsTheKeyboardIsEnabledThenSelected() {
        val a = Robolectric.buildActivity(InputMethodSetupActivity::class.java,
            Intent(app, InputMethodSetupActivity::class.java).putExtra("return_to_main", true)).setup().get()
        a.primaryButton.performClick()
        keyboard(default = false)
        idle(200)  // the poll sees the keyboard enabled: step 1, the picker button takes over
        assertEquals(1, a.step); assertFalse(a.polling)
        assertFalse(a.primaryButton.isEnabled); assertTrue(a.secondaryButton.isEnabled)
        assertEquals(app.getString(R.string.settings_input_method_setup_step2_title), a.statusText.text)
        keyboard(default = true)
        // The call re-checks the state, as happens when the user returns from the picker. The 500
        // ms idle lets the posted hand-off run.
        a.handlePermissionState()
        idle(500)
        // With return_to_main set and no onboarding flag stored, the chain continues at the source
        // screen.
        assertEquals(OnboardingSourceActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun setupDoneChainsSourceThenRoleThenTutorialThenMainOrFinishes() {
        keyboard(default = true)
        // Builds a fresh setup activity with the given return_to_main value. It returns the class
        // it started, or null if it only finished.
        fun next(returnToMain: Boolean): String? {
            shadowOf(app).clearNextStartedActivities()
            val a = Robolectric.buildActivity(InputMethodSetupActivity::class.java,
                Intent(app, InputMethodSetupActivity::class.java).putExtra("return_to_main", returnToMain)).setup().get()
            idle(100)
            // This call, rather than the poll, is what finishes the setup.
            a.handlePermissionState()  // as a settings change does, with the window shown
            idle(500)
            assertTrue(a.isFinishing)
            return shadowOf(a).nextStartedActivity?.component?.className
        }
        // Each stored flag skips one more screen: source, then role, then tutorial, then main. The
        // final case, with return_to_main false and every flag set, starts nothing.
        assertEquals(OnboardingSourceActivity::class.java.name, next(true))
        prefs().edit().putBoolean("source_completed", true).commit()
        assertEquals(OnboardingActivity::class.java.name, next(true))
        prefs().edit().putBoolean("onboarding_completed", true).commit()
        assertEquals(VoiceInputTutorialActivity::class.java.name, next(true))
        prefs().edit().putBoolean("tutorial_completed", true).commit()
        assertEquals(MainActivity::class.java.name, next(true))
        assertEquals(null, next(false))
    }

    @Test
    fun mainHandsOnToTheSetupUntilEveryOnboardingStepIsDone() {
        keyboard(default = true)
        prefs().edit().putBoolean("privacy_policy_agreed", true).putBoolean("source_completed", true).commit()
        // Drains every activity that MainActivity started on startup, reading until the queue
        // returns null.
        fun started(): List<String?> {
            shadowOf(app).clearNextStartedActivities()
            Robolectric.buildActivity(MainActivity::class.java).setup()
            idle(100)
            return generateSequence { shadowOf(app).nextStartedActivity }.map { it.component?.className }.toList()
        }
        // Consent and source alone are not enough: MainActivity still sends the user to setup.
        assertTrue(InputMethodSetupActivity::class.java.name in started())
        prefs().edit().putBoolean("onboarding_completed", true).putBoolean("tutorial_completed", true).commit()
        assertFalse(InputMethodSetupActivity::class.java.name in started())
    }

    @Test
    fun sourceNextNeedsABubbleAndSkipAlsoCompletes() {
        val a = Robolectric.buildActivity(OnboardingSourceActivity::class.java).setup().get()
        idle(100)
        // Before any bubble is picked, next starts nothing.
        a.binding.nextButton.performClick()
        assertEquals(null, shadowOf(a).nextStartedActivity)
        // Picking any one bubble, here the fourth, enables next.
        a.binding.bubbleCloud.getChildAt(3).performClick()
        assertTrue(a.binding.nextButton.isEnabled)
        a.binding.nextButton.performClick()
        assertTrue(prefs().getBoolean("source_completed", false))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Clears every flag so the skip path starts with source_completed unset.
        prefs().edit().clear().commit()
        val b = Robolectric.buildActivity(OnboardingSourceActivity::class.java).setup().get()
        b.binding.skipButton.performClick()
        assertTrue(prefs().getBoolean("source_completed", false))
        assertEquals(MainActivity::class.java.name, shadowOf(b).nextStartedActivity.component!!.className)
    }

    @Test
    fun rolePickEnablesStartAndStoresProfileAndOnboardingFlag() {
        val a = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()
        idle(100)
        assertFalse(a.binding.nextButton.isEnabled)
        // The tag is the one ViewPager2's FragmentStateAdapter gives the first page's fragment.
        val page = a.supportFragmentManager.findFragmentByTag("f0") as OnboardingRoleFragment
        // Picking bubble 1 stores the id of RoleSpecTable.roles[1] as the account profile.
        page.binding!!.bubbleCloud.getChildAt(1).performClick()
        assertTrue(a.binding.nextButton.isEnabled)
        a.binding.nextButton.performClick()
        assertEquals(RoleSpecTable.roles[1].roleId, ShadowAccountManager.profileId)
        assertTrue(prefs().getBoolean("onboarding_completed", false))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun tutorialContinueFollowsTheFieldAndCompletes() {
        val a = Robolectric.buildActivity(VoiceInputTutorialActivity::class.java).setup().get()
        idle(500)
        val field = a.findViewById<TextView>(R.id.input_field)
        val cont = a.binding.submitButton
        assertFalse(cont.isEnabled)
        // A field holding only spaces keeps continue disabled, and clicking it starts nothing.
        field.text = "   "
        assertFalse(cont.isEnabled)
        cont.performClick()
        assertEquals(null, shadowOf(a).nextStartedActivity)
        field.text = "hello"
        assertTrue(cont.isEnabled)
        cont.performClick()
        // Continuing with real text sets tutorial_completed, opens the main screen and finishes
        // the tutorial.
        assertTrue(prefs().getBoolean("tutorial_completed", false))
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
    }
}
