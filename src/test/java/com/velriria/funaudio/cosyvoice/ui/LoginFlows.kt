package com.velriria.funaudio.cosyvoice.ui

import android.os.Looper
import android.telephony.TelephonyManager
import android.view.ViewGroup
import android.widget.TextView
import com.taobao.login4android.Login
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.LoginCoordinator
import com.velriria.funaudio.cosyvoice.LoginFlowGate
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.CustomOneKeyLoginFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.CustomProtocolDialogFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog
import shadows.ShadowAccountManager

/**
 * Sign-in from the main screen's login gate, through the login SDK stand-in's page. The app's
 * start and the login flow are process-wide, so each case below runs in a class (a process) of its own.
 */
abstract class LoginFlowBase {
    val app = RuntimeEnvironment.getApplication()
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Before
    fun signedOutAndAgreed() {
        ShadowAccountManager.reset()
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
    }

    lateinit var mainController: ActivityController<MainActivity>

    fun main(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().also { mainController = it; idle() }.get()

    /** The login page the app asked the SDK to open, shown over the main screen as Android would; null when none was asked. */
    fun loginPage(): ActivityController<CustomLoginActivity>? {
        while (true) {
            val next = shadowOf(app).nextStartedActivity ?: return null
            if (next.component?.className != CustomLoginActivity::class.java.name) continue
            mainController.pause()
            return Robolectric.buildActivity(CustomLoginActivity::class.java, next).setup().also { idle() }
        }
    }

    /** The phone's SIM has that number, which the one-key page signs in. */
    fun sim(number: String) = shadowOf(app.getSystemService(TelephonyManager::class.java)).setLine1Number(number)

    /**
     * The stand-in's page: the app's protocol text and a sign-in button, which first asks for the
     * agreement in the app's protocol dialog; then it signs in the SIM's number (without one it
     * fails), and the page closes.
     */
    fun signIn(page: ActivityController<CustomLoginActivity>) {
        val login = page.get().supportFragmentManager.fragments.single().requireView() as ViewGroup
        assertEquals("I have read and agree to", (login.getChildAt(0) as TextView).text.toString().trim())
        login.getChildAt(1).performClick()
        idle()
        val protocol = page.get().supportFragmentManager.fragments.single().childFragmentManager
            .findFragmentByTag("protocol") as CustomProtocolDialogFragment
        val dialog = protocol.requireView() as ViewGroup
        assertEquals("Service agreement", (dialog.getChildAt(0) as TextView).text.toString())
        assertFalse(page.get().isFinishing)
        dialog.getChildAt(1).performClick()
        idle()
        closed(page)
    }

    /** The login page closed: Android destroys it and the main screen comes back. */
    fun closed(page: ActivityController<CustomLoginActivity>) {
        page.pause().stop().destroy()
        mainController.resume()
        idle()
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginCancelTest : LoginFlowBase() {
    @Test
    fun loginGateOpensTheLoginPageAndBackLeavesTheAppAnonymous() {
        main()
        val page = loginPage()!!
        assertTrue(page.get().supportFragmentManager.fragments.single() is CustomOneKeyLoginFragment)
        page.get().onBackPressedDispatcher.onBackPressed()
        idle()
        assertTrue(page.get().isFinishing)
        closed(page)
        assertEquals(LoginFlowGate.Phase.CANCELLED, LoginCoordinator.flowState.phase)
        assertEquals(AccountManager.AccountState.ANONYMOUS, AccountManager.getState())
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginRetryTest : LoginFlowBase() {
    @Test
    fun aFailedSignInRetriesOnceThenShowsTheError() {
        main()
        for (attempt in 1..2) signIn(loginPage()!!)
        assertNull(loginPage())
        assertEquals(LoginFlowGate.Phase.FAILED, LoginCoordinator.flowState.phase)
        assertTrue(ShadowLog.getLogsForTag("AuthService").any { it.msg.contains("login recovery exhausted") })
        assertEquals(AccountManager.AccountState.ANONYMOUS, AccountManager.getState())
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginSuccessTest : LoginFlowBase() {
    @Test
    fun signingInOnThePageClaimsTheSimNumberAndUpdatesTheUserCard() {
        sim("13800000000")
        val main = main()
        signIn(loginPage()!!)
        assertEquals(AccountManager.AccountState.AUTHENTICATED, AccountManager.getState())
        assertEquals(LoginFlowGate.Phase.COMPLETED, LoginCoordinator.flowState.phase)
        assertEquals("13800000000", Login.getLoginPhone())
        main.switchFragment(main.settingsFragment)
        idle()
        assertEquals("13800000000", main.settingsFragment.binding!!.tvUserName.text.toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginFromUserCardTest : LoginFlowBase() {
    @Test
    fun afterACancelTheSignedOutUserCardOpensTheLoginPageAgain() {
        val main = main()
        val page = loginPage()!!
        page.get().onBackPressedDispatcher.onBackPressed()
        idle()
        closed(page)
        assertEquals(LoginFlowGate.Phase.CANCELLED, LoginCoordinator.flowState.phase)
        main.switchFragment(main.settingsFragment)
        main.settingsFragment.binding!!.userCard.performClick()
        idle()
        assertTrue(loginPage()!!.get().supportFragmentManager.fragments.single() is CustomOneKeyLoginFragment)
        assertEquals(LoginFlowGate.Phase.SHOWING, LoginCoordinator.flowState.phase)
    }
}

@RunWith(RobolectricTestRunner::class)
class LoginFailureFromUserCardTest : LoginFlowBase() {
    @Test
    fun aSignInFromTheUserCardThatFailsIsRetriedOnceThenTheErrorShowsAndTheCardStaysAnonymous() {
        val main = main()
        val page = loginPage()!!
        page.get().onBackPressedDispatcher.onBackPressed()
        idle()
        closed(page)
        main.switchFragment(main.settingsFragment)
        main.settingsFragment.binding!!.userCard.performClick()
        idle()
        for (attempt in 1..2) signIn(loginPage()!!)
        assertNull(loginPage())
        assertEquals(LoginFlowGate.Phase.FAILED, LoginCoordinator.flowState.phase)
        val shown = mainController.get()
        assertEquals(app.getString(R.string.login_failed), ToastUtils.currentView?.let { (it.getChildAt(0) as TextView).text.toString() })
        shown.switchFragment(shown.settingsFragment)
        idle()
        assertEquals(AccountManager.AccountState.ANONYMOUS, AccountManager.getState())
        assertEquals(app.getString(R.string.settings_user_not_signed_in), shown.settingsFragment.binding!!.tvUserName.text.toString())
    }
}

/** Login recovery: the account core drops a signed-in account (AccountStateListener kind 0 → AuthCallbackTask). */
@RunWith(RobolectricTestRunner::class)
class AuthRecoveryTest : LoginFlowBase() {
    @Test
    fun aSessionEndedByTheServiceOpensTheLoginPageAndTheUserCardShowsAnonymous() {
        ShadowAccountManager.signIn("u-9")
        val main = main()
        assertNull(loginPage())
        main.switchFragment(main.settingsFragment)
        idle()
        assertEquals("u-9", main.settingsFragment.binding!!.tvUserName.text.toString())
        ShadowAccountManager.sessionLost(401)
        idle()
        assertTrue(loginPage()!!.get().supportFragmentManager.fragments.single() is CustomOneKeyLoginFragment)
        assertEquals(AccountManager.AccountState.ANONYMOUS, LoginCoordinator.accountState)
        assertEquals(app.getString(R.string.settings_user_not_signed_in), main.settingsFragment.binding!!.tvUserName.text.toString())
    }
}

@RunWith(RobolectricTestRunner::class)
class LogoutNoRecoveryTest : LoginFlowBase() {
    @Test
    fun aSignOutTheUserAskedForOpensNoLoginPage() {
        ShadowAccountManager.signIn("u-9")
        main()
        assertNull(loginPage())
        AccountManager.logout()
        idle()
        assertEquals(AccountManager.AccountState.ANONYMOUS, LoginCoordinator.accountState)
        assertNull(loginPage())
    }
}
