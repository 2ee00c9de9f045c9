package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Looper
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shadows.ShadowSelreTraEngine

@RunWith(RobolectricTestRunner::class)
class SelreTraHistoryFragmentTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun store(n: Int, sourceType: Int) = repeat(n) { i ->
        val r = ShadowSelreTraEngine.Record()
        r.id = "s$sourceType-$i"
        r.title = "Memo $i"
        r.createdAtMs = 1_700_000_000_000L + i * 60_000L
        r.durationSeconds = 65
        r.sourceType = sourceType
        ShadowSelreTraEngine.records[r.id] = r
    }

    @Test
    fun memoTabPagesTheStoredMemosNewestFirstUntilTheEnd() {
        store(25, 1)
        store(3, 2)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val history = HistoryFragment()
        activity.supportFragmentManager.beginTransaction().add(container.id, history).commitNow()
        idle()
        history.showSuijiTab()
        idle()
        val memos = history.childFragmentManager.fragments.filterIsInstance<SelreTraHistoryFragment>().single()
        assertEquals(20, memos.adapter.itemCount)
        assertEquals("Memo 24", memos.adapter.records.first().title)
        val rv = memos.binding!!.recyclerView
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2200)
        rv.scrollBy(0, 100_000)
        idle()
        // The last page ends the paging: the uploads are not memos, and no further page is asked for.
        assertEquals(25, memos.adapter.itemCount)
        assertEquals("Memo 0", memos.adapter.records.last().title)
        assertFalse(memos.hasMore)
    }
}
