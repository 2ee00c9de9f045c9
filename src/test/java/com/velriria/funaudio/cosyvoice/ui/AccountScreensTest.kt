/*
 * Drives the account screens under Robolectric: the settings user card into account settings and
 * its delete row into deletion, the phone row's display and long-press copy, and the deletion flow
 * with its confirm dialog. Each test builds real activities, clicks their views and drains the
 * main looper. It then reads the next started activity or the account state. The class reuses
 * LoginFlowBase, whose @Before resets the account and marks the privacy policy agreed, so every
 * case starts signed out unless it signs in first.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.ClipboardManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.ConfirmDialogFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowAccountManager

@RunWith(RobolectricTestRunner::class)
class AccountScreensTest : LoginFlowBase() {

    /**
     * Builds the activity through create, start and resume, then drains the main looper so posted
     * work such as fragment commits has run before the test reads views.
     */
    private fun <T : android.app.Activity> start(c: Class<T>): T = Robolectric.buildActivity(c).setup().get().also { idle() }

    /**
     * Looks up the deletion confirmation by its fragment tag; the cast throws when no such
     * fragment was added, so callers must idle after the submit click first.
     */
    private fun confirmDialog(a: AccountDeletionActivity) =
        a.supportFragmentManager.findFragmentByTag("confirm_delete_account") as ConfirmDialogFragment

    @Test
    fun userCardOpensAccountSettingsWhoseDeleteRowOpensDeletion() {
        // Signed in before any screen starts, so settings and account settings open in the
        // signed-in state.
        ShadowAccountManager.signIn("u-1")
        val host = start(SettingsHostActivity::class.java)
        (host.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment).binding!!.userCard.performClick()
        // The click only starts an intent; Robolectric does not launch it, so the test checks the
        // target and then builds that activity itself.
        assertEquals(AccountSettingsActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        val a = start(AccountSettingsActivity::class.java)
        a.findViewById<View>(R.id.row_delete_account).performClick()
        assertEquals(AccountDeletionActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun thePhoneRowShowsTheSignedInPhoneAndLongPressCopiesItButNeverABlankOne() {
        val clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager::class.java)
        // With nobody signed in the row has no number, and a long press must leave the clipboard
        // empty.
        val blank = start(AccountSettingsActivity::class.java)
        blank.findViewById<View>(R.id.row_bind_phone).performLongClick()
        assertFalse(clipboard.hasPrimaryClip())

        // Signed in on the main screen's login page, the login SDK holds the SIM's phone.
        sim("13800000000")
        main()
        signIn(loginPage()!!)
        // Opened only after the sign-in completed, so the row reads the phone the login page just
        // claimed.
        val a = start(AccountSettingsActivity::class.java)
        val row = a.findViewById<ViewGroup>(R.id.row_bind_phone)
        assertTrue(texts(row).contains("13800000000"))
        row.performLongClick()
        assertEquals("13800000000", clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    /**
     * Collects the text of every TextView under a view depth first, so the assertion does not
     * depend on which child of the row holds the number.
     */
    private fun texts(v: View): List<String> =
        if (v is ViewGroup) (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else listOfNotNull((v as? TextView)?.text?.toString())

    @Test
    fun deletionNeedsAReasonThenConfirmDeletesSignsOutAndGoesToMain() {
        ShadowAccountManager.signIn("u-7")
        val a = start(AccountDeletionActivity::class.java)
        val submit = a.findViewById<TextView>(R.id.btn_submit)
        assertFalse(submit.isEnabled)
        // Picking the seventh reason alone enables submit; the whitespace-only extra text set next
        // does not block the flow, as the confirm below still goes through.
        a.findViewById<ViewGroup>(R.id.flow_layout_reasons).getChildAt(6).performClick()
        assertTrue(submit.isEnabled)
        a.findViewById<TextView>(R.id.input_reason).text = "  "

        submit.performClick()
        // The confirm dialog is shown through a fragment transaction, so the looper must drain
        // before confirmDialog can find it.
        idle()
        confirmDialog(a).binding!!.confirmBtn.performClick()
        idle()
        // A confirmed deletion leaves the account anonymous, leaves contentFrame null, starts the
        // main screen and finishes the page.
        assertEquals(AccountManager.AccountState.ANONYMOUS, AccountManager.getState())
        assertNull(a.contentFrame)
        val next = shadowOf(a).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun cancellingTheConfirmKeepsTheAccount() {
        ShadowAccountManager.signIn("u-8")
        val a = start(AccountDeletionActivity::class.java)
        a.findViewById<ViewGroup>(R.id.flow_layout_reasons).getChildAt(0).performClick()
        a.findViewById<View>(R.id.btn_submit).performClick()
        idle()
        // Cancel in the same dialog changes nothing: the account stays authenticated, the page
        // stays open and no activity is started.
        confirmDialog(a).binding!!.cancelBtn.performClick()
        idle()
        assertEquals(AccountManager.AccountState.AUTHENTICATED, AccountManager.getState())
        assertFalse(a.isFinishing)
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
