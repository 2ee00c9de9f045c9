/*
 * Covers three places that start WebViewActivity: a link inside the privacy dialog, the home
 * announcement, and a row and the filing link on the About screen. Each test clicks the entry
 * point and then pops the next started intent from the application shadow, checking its component
 * and its extra_url and extra_title extras. The intents are only recorded and never launched, so
 * no web container is created here.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Where the app opens its web container. */
@RunWith(RobolectricTestRunner::class)
class WebEntryPointsTest {
    /**
     * shadowOf(app) keeps a queue of started intents, and nextStartedActivity removes them one at
     * a time in start order.
     */
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun privacyDialogLinksOpenTheContainer() {
        // This test does not store the agreed flag, and it expects the privacy_policy dialog to be
        // present once the looper has run.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = activity.supportFragmentManager.findFragmentByTag("privacy_policy") as DialogFragment
        val text = dialog.requireDialog().findViewById<TextView>(R.id.policy_content)
        val spans = (text.text as Spanned).getSpans(0, text.text.length, ClickableSpan::class.java)
        // The test depends on span order in the policy text, with the second clickable span being
        // the privacy policy link.
        spans[1].onClick(text)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals(app.getString(R.string.privacy_policy_url), started.getStringExtra("extra_url"))
        assertEquals("Privacy Policy", started.getStringExtra("extra_title"))
    }

    @Test
    fun homeNoticeOpensTheContainer() {
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        // Drains every intent that startup already fired, so that the next read returns the one
        // caused by the click.
        while (shadowOf(app).nextStartedActivity != null) Unit
        // binding!! relies on the home fragment's view already existing after the looper ran.
        activity.homeFragment.binding!!.announcement.root.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals(app.getString(R.string.home_announcement_title), started.getStringExtra("extra_title"))
    }

    @Test
    fun aboutRowsAndFilingLinksOpenTheContainer() {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        // row3 is the row that the test expects to carry the settings_title_huggingface title.
        about.binding.row3.root.performClick()
        // Declared as var so the intent from the filing link can reuse it further down.
        var started = shadowOf(app).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, started.component!!.className)
        assertEquals(app.getString(R.string.settings_title_huggingface), started.getStringExtra("extra_title"))
        // The filing number's link starts at its number and opens the filing site under the full text.
        val beian = about.binding.beianText
        val spans = (beian.text as Spanned).getSpans(0, beian.text.length, ClickableSpan::class.java)
        // indexOf returns the first occurrence of that digit run in the text, which is where the
        // span has to begin.
        assertEquals(beian.text.indexOf("3301"), (beian.text as Spanned).getSpanStart(spans[0]))
        spans[0].onClick(beian)
        started = shadowOf(app).nextStartedActivity
        assertEquals("https://beian.cac.gov.cn/#/index", started.getStringExtra("extra_url"))
        assertEquals(beian.text.toString(), started.getStringExtra("extra_title"))
    }
}
