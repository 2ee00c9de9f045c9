/*
 * Checks the attention list. The first test reaches it from the home screen's card and checks the
 * count subtitle and one row per followed item. It then edits a row inline and unfollows rows
 * until the page closes. A second test pins the ordering rules on plain data: the day a row
 * belongs to, how rows sort within and across days, and the newest-first order of day keys.
 * DailyReviewApi's store is reset before each test, so rows added in one case never show in
 * another.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.tasks.SortComparator
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.AttentionRow
import com.velriria.funaudio.cosyvoice.CompositeComparator
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import java.util.TreeMap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import sorting.ComparableOrder

@RunWith(RobolectricTestRunner::class)
class AttentionListActivityTest {

    @Before
    fun clearStores() = shadows.ShadowDailyReviewApi.reset()

    /**
     * Returns this view and every descendant that is an instance of type, depth first with parents
     * before children; the index-based picks below rely on this order matching the row order on
     * screen.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)!!) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())

    /**
     * Texts of all TextViews with the given id, in tree order, so one field can be read for every
     * row at once.
     */
    private fun texts(root: View, id: Int) = root.all(TextView::class.java).filter { it.id == id }.map { it.text.toString() }

    @Test
    fun homeCardOpensTheTimelineWhereRowsAreEditedAndUnfollowed() {
        val app = RuntimeEnvironment.getApplication()
        // The app reads Robolectric's clock, which starts near zero (Home skips refreshes 500 ms apart).
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        // Set before MainActivity starts, since the home screen reads them at start: the privacy
        // agreement flag, and an active network that reports internet capability.
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Two follows: type 1 points at a review item through a date-prefixed reference, and type
        // 3 points at a result through a task id.
        DailyReviewApi.addAttention(1, "2026-12-01#7", "Call the dentist")
        DailyReviewApi.addAttention(3, "task-1", "Send the report")
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        main.homeFragment.binding!!.attentionCard.root.performClick()
        // Other activities may be started first, so started intents are drained until the
        // attention list's own intent appears; first throws if it never does.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == AttentionListActivity::class.java.name }

        // Built from a copy of the started intent, so the page gets the extras the card put in.
        val page = Robolectric.buildActivity(AttentionListActivity::class.java, Intent(intent)).setup().get()
        val root = page.window.decorView
        // The subtitle is formatted with the row count, 2 here.
        assertEquals(page.getString(R.string.attention_list_subtitle, 2), texts(root, R.id.tv_subtitle).single())
        // Today's follow-up (the result's, dated by its selection time) above the review item's day.
        assertEquals(listOf("Send the report", "Call the dentist"), texts(root, R.id.tv_content))

        // The swiped row's button opens the inline editor; saving a review item updates it by its source.
        val rows = root.all(SwipeRevealLayout::class.java)
        (rows[1].getChildAt(1)).performClick()
        // Index 1 picks the editor in the second row, the one for the review item.
        val editor = root.all(EditText::class.java)[1]
        assertEquals("Call the dentist", editor.text.toString())
        // The counter is text length over the 100-character limit: the 16 characters of the
        // current text give 16/100.
        assertEquals("16/100", texts(root, R.id.tv_counter)[1])
        editor.setText("Call the dentist at 9")
        root.all(View::class.java).filter { it.id == R.id.btn_save }[1].performClick()
        // Querying the store for the type 1 row shows the save reached the store and not only the
        // view.
        assertEquals("Call the dentist at 9", DailyReviewApi.queryActiveAttentions().first { it.sourceType == 1 }.content)
        // The decor view is read again after the save; the order is unchanged because editing does
        // not move a row.
        assertEquals(listOf("Send the report", "Call the dentist at 9"), texts(page.window.decorView, R.id.tv_content))

        // The star unfollows; when none is left the page closes.
        page.window.decorView.all(View::class.java).first { it.id == R.id.btn_edit }.performClick()
        assertEquals(listOf("Call the dentist at 9"), texts(page.window.decorView, R.id.tv_content))
        // Unfollowing the last row empties the store and finishes the page.
        page.window.decorView.all(View::class.java).first { it.id == R.id.btn_edit }.performClick()
        assertTrue(DailyReviewApi.queryActiveAttentions().isEmpty())
        assertTrue(page.isFinishing)
    }

    @Test
    fun daysRunNewestFirstAndEachDayByNewestSelection() {
        // 2026-12-01 16:30 UTC is already 2 December in GMT+8, the review store's day.
        val lateUtc = 1_796_142_600_000L
        // Builds a row with only id, type, reference and selection time set; every other field is
        // empty.
        fun row(id: Long, type: Int, ref: String, at: Long) = AttentionRow(id, type, ref, "", at, "", emptyList())
        val rows = listOf(
            row(1, 1, "2026-11-30#1", lateUtc + 9_000),  // a review item: its day is its reference's
            row(2, 3, "task-a", lateUtc),                // a result: its day is its selection time's
            row(3, 3, "task-b", lateUtc - 3_600_000),    // 15:30 UTC: still 1 December in GMT+8
            row(4, 1, "bad-ref#1", lateUtc + 5_000),     // no date prefix: falls back to the selection time
            row(5, 2, "2026-12-01#2", lateUtc - 7_200_000),
        )
        // The result's day comes from its selection time in the store's zone, so a time late in
        // the UTC day already counts as the next day.
        assertEquals("2026-12-02", DailyReviewApi.dateKeyOf(rows[1]))
        // Trace of the expected order: row 4's bad reference falls back to its selection time and
        // lands on the later day at +5 s, ahead of row 2 at +0. Rows 3 (one hour earlier) and 5
        // (two hours earlier, reference on that same day) share the middle day. Row 1's reference
        // names the earliest day, so its +9 s selection time cannot lift it.
        assertEquals(listOf(4L, 2L, 3L, 5L, 1L), rows.sortedWith(CompositeComparator(0, SortComparator(12))).map { it.id })
        // DATE_KEY_ORDER puts the newest day first, also across a year boundary, so a TreeMap
        // keyed by day iterates the latest day first.
        val days = TreeMap<String, Int>(ComparableOrder.DATE_KEY_ORDER)
        listOf("2026-11-30", "2027-01-02", "2026-12-31").forEach { days[it] = 0 }
        assertEquals(listOf("2027-01-02", "2026-12-31", "2026-11-30"), days.keys.toList())
    }
}
