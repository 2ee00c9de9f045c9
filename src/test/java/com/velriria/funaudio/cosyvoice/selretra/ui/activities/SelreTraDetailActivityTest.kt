/*
 * Opens SelreTraDetailActivity on a memo stored in ShadowSelreTraEngine and checks what it shows
 * and what it exports. openDetail resets the engine, stores record p1 with one paragraph, lets the
 * caller change it, and idles the main looper so the activity's load has finished before the test
 * looks. One test finishes the record while its detail is open and reads the summary fragment; the
 * other follows the more menu's Save as text item to the shared file.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraSummaryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowSelreTraEngine

@RunWith(RobolectricTestRunner::class)
class SelreTraDetailActivityTest {
    /** Stores a memo of one paragraph under [title] and opens its detail. */
    private fun openDetail(title: String, fill: ShadowSelreTraEngine.Record.() -> Unit = {}): SelreTraDetailActivity {
        // Cleared first, so no record from an earlier test remains.
        ShadowSelreTraEngine.reset()
        val r = ShadowSelreTraEngine.Record()
        r.id = "p1"
        r.title = title
        r.paragraphs += "we should call the bank"
        // fill runs after the defaults are set, so it can override any of them.
        r.fill()
        ShadowSelreTraEngine.records[r.id] = r
        val intent = Intent(RuntimeEnvironment.getApplication(), SelreTraDetailActivity::class.java)
            .putExtra(SelreTraDetailActivity.EXTRA_RECORD_ID, "p1")
        val detail = Robolectric.buildActivity(SelreTraDetailActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return detail
    }

    @Test
    fun aProcessingMemosDetailShowsItsSummaryOnceTheEngineIsDone() {
        val detail = openDetail("Monday") {
            status = 1
            summaryUnlocked = true
        }
        // With status 1 and the summary unlocked, no summary has text yet.
        assertEquals(0, detail.detailData!!.aiSummaries.count { it.contentMarkdown.isNotBlank() })
        // The server finishes the record while its detail is open.
        ShadowSelreTraEngine.finishProcessing("p1")
        // Idling lets the engine's update reach the open activity.
        shadowOf(Looper.getMainLooper()).idle()
        val summary = detail.supportFragmentManager.findFragmentByTag("f1") as SelreTraSummaryFragment
        assertTrue(summary.contentText!!.text.toString().contains("we should call the bank"))
    }

    @Test
    fun aTitleWithASlashIsSavedAsText() {
        val detail = openDetail("Q3/Q4 plan")
        detail.binding.moreButton.performClick()
        // The more button shows a popup whose items are TextViews, and the one to tap is picked by
        // its text.
        val menu = shadowOf(detail.application).latestPopupWindow.contentView as ViewGroup
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.single { it.text == "Save as text" }.performClick()
        // The activity starts a chooser, and the send Intent sits inside it under EXTRA_INTENT.
        val send = shadowOf(detail).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file holds the paragraph text, so the slash in the title did not stop the write.
        assertEquals("we should call the bank", detail.contentResolver.openInputStream(uri)!!.reader().readText())
    }
}
