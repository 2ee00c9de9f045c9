/*
 * Checks the invite rewards page opened from the settings invite entry. One test covers what the
 * page shows with no membership data. The other covers how the code input handles a blank code and
 * an entered one. The tests read views by id along with the page's inputContainer and
 * confirmButton, and read toasts through ToastUtils.currentView.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class InviteEquityActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun text(a: InviteEquityActivity, id: Int) = a.findViewById<TextView>(id).text.toString()

    /**
     * Clicks the entry, checks that the started intent targets this page, then builds the page
     * from that intent and drains the looper.
     */
    private fun open(): InviteEquityActivity {
        val host = Robolectric.buildActivity(SettingsHostActivity::class.java).setup().get().also { idle() }
        (host.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment).binding!!.tvInviteEntry.performClick()
        val intent = shadowOf(host).nextStartedActivity
        assertEquals(InviteEquityActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(InviteEquityActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun settingsInviteEntryOpensTheRewardsWithTheEquityCounts() {
        val a = open()
        // The membership stand-in: no own code, nothing bound, nobody invited, no reward.
        assertEquals("", text(a, R.id.my_code_text))
        // With no bound code the input shows and the bound view is hidden; the invited count and
        // every reward read 0.
        assertEquals(View.VISIBLE, a.inputContainer.visibility)
        assertEquals(View.GONE, a.findViewById<View>(R.id.bound_container).visibility)
        assertEquals(a.getString(R.string.invite_invited_count_fmt, 0), text(a, R.id.invited_count_text))
        for (id in listOf(R.id.reward_hotwords_text, R.id.reward_summary_text, R.id.reward_style_text)) {
            assertEquals(a.getString(R.string.invite_reward_available_fmt, 0), text(a, id))
        }
        a.findViewById<View>(R.id.back_icon).performClick()
        assertEquals(true, a.isFinishing)
    }

    @Test
    fun blankCodeIsDroppedAndAnEnteredCodeIsRefusedUnbound() {
        val a = open()
        val input = a.findViewById<EditText>(R.id.invite_code_input)
        input.setText("   ")
        // A blank code hides the confirm button.
        assertEquals(View.GONE, a.confirmButton.visibility)
        // Pressing done on a blank code is dropped without any toast.
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        idle()
        assertNull(ToastUtils.currentView)

        input.setText("AB12CD")
        // Any non-blank code shows the confirm button.
        assertEquals(View.VISIBLE, a.confirmButton.visibility)
        a.confirmButton.performClick()
        idle()
        val toast = ToastUtils.currentView!!.getChildAt(0) as TextView
        // The refusal shows the network error toast, switches the input to the error background,
        // keeps the typed code and leaves the bound view hidden.
        assertEquals(a.getString(R.string.error_invite_network), toast.text.toString())
        assertEquals(R.drawable.invite_input_bg_error, shadowOf(a.inputContainer.background).createdFromResId)
        assertEquals("AB12CD", input.text.toString())
        assertEquals(View.GONE, a.findViewById<View>(R.id.bound_container).visibility)
    }
}
