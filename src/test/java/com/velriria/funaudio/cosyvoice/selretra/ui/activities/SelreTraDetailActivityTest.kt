package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Intent
import android.os.Looper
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
    @Test
    fun aProcessingMemosDetailShowsItsSummaryOnceTheEngineIsDone() {
        ShadowSelreTraEngine.reset()
        val r = ShadowSelreTraEngine.Record()
        r.id = "p1"
        r.title = "Monday"
        r.status = 1
        r.summaryUnlocked = true
        r.paragraphs += "we should call the bank"
        ShadowSelreTraEngine.records[r.id] = r
        val intent = Intent(RuntimeEnvironment.getApplication(), SelreTraDetailActivity::class.java)
            .putExtra(SelreTraDetailActivity.EXTRA_RECORD_ID, "p1")
        val detail = Robolectric.buildActivity(SelreTraDetailActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, detail.detailData!!.aiSummaries.count { it.contentMarkdown.isNotBlank() })
        // The server finishes the record while its detail is open.
        ShadowSelreTraEngine.finishProcessing("p1")
        shadowOf(Looper.getMainLooper()).idle()
        val summary = detail.supportFragmentManager.findFragmentByTag("f1") as SelreTraSummaryFragment
        assertTrue(summary.contentText!!.text.toString().contains("we should call the bank"))
    }
}
