/*
 * Exercises the feedback page opened from the settings row. An empty submit is refused with a
 * toast, while a checked reason plus text is trimmed and submitted. A failure leaves the form
 * ready to send again. The page is built from the intent the settings click starts.
 * ShadowFeedbackManager's submitted list and failNext switch are where the tests observe and steer
 * sending.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.DialogInterface
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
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
import org.robolectric.shadows.ShadowDialog
import shadows.ShadowFeedbackManager

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun open(): FeedbackActivity {
        val host = Robolectric.buildActivity(SettingsHostActivity::class.java).setup().get()
        idle()
        (host.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment).binding!!.rowFeedback.performClick()
        // Built from the intent the row click started, so the page gets the extras it gets in the
        // app.
        return Robolectric.buildActivity(FeedbackActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
    }

    @Test
    fun emptyFeedbackIsRefusedAndAReasonWithTextIsSubmitted() {
        val a = open()
        // The button shows disabled with no reason and no text, yet the click is still handled and
        // answers with the empty-feedback toast.
        assertFalse(a.btnSubmit.isEnabled)
        a.btnSubmit.performClick()
        idle()
        // ToastUtils keeps the current toast view; its first child holds the message.
        val toast = com.velriria.funaudio.cosyvoice.tools.ToastUtils.currentView?.getChildAt(0) as android.widget.TextView
        assertEquals(a.getString(R.string.feedback_submit_empty), toast.text.toString())
        assertTrue(ShadowFeedbackManager.submitted.isEmpty())

        (a.chipGroupReasons.getChildAt(0) as Chip).isChecked = true
        // Leading and trailing spaces are trimmed before sending.
        a.etContent.setText("  the word was wrong  ")
        assertTrue(a.btnSubmit.isEnabled)
        a.btnSubmit.performClick()
        idle()
        val sent = ShadowFeedbackManager.submitted.single()
        assertEquals("the word was wrong", sent["content"])
        // The first chip maps to the RECOGNITION reason code, and the source is always
        // android_settings from this page.
        assertEquals(FeedbackActivity.FeedbackReason.RECOGNITION.code, sent["reason"])
        assertEquals("android_settings", sent["source"])
        // Success clears the reasons and its only button closes the page.
        assertTrue(a.reasons.isEmpty())
        assertFalse((a.chipGroupReasons.getChildAt(0) as Chip).isChecked)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertTrue(a.isFinishing)
    }

    @Test
    fun aFailedSubmitKeepsTheFormForAnotherTry() {
        val a = open()
        a.etContent.setText("crash on open")
        // Makes the next submit fail with this message.
        ShadowFeedbackManager.failNext = "network down"
        a.btnSubmit.performClick()
        idle()
        // After the failure the submitting flag is cleared and the button is enabled again with
        // its normal label.
        assertFalse(a.submitting)
        assertTrue(a.btnSubmit.isEnabled)
        assertEquals(a.getString(R.string.feedback_submit), a.btnSubmit.text.toString())
        assertFalse(a.isFinishing)
        assertTrue(ShadowFeedbackManager.submitted.isEmpty())
        // The counter follows the text against the 2048 limit.
        assertEquals("13/2048", a.tvCounter.text.toString())
    }
}
