/*
 * Robolectric tests that walk from the main screen's History tab through the weekly module's
 * calendar link to CalendarActivity, and from a marked day to WeeklyDayDetailActivity. Records and
 * reviews live in shadow stores that are reset before each test. reviewTodayAndOpenCalendar seeds
 * a signed-in user, today's records and a generated review, then opens the calendar. openDetail
 * opens a day from the calendar. The tests cover regenerating a review, starring a key point,
 * swipe cards and the month-grid date helpers.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VoidCallback
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyDayDetailActivity
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowAccountManager
import shadows.ShadowHistoryManager
import shadows.ShadowStatsManager

/** The weekly module's calendar and the day detail it opens, as the main screen reaches them. */
@RunWith(RobolectricTestRunner::class)
class CalendarTest {
    @Before
    fun emptyStores() {
        // Both shadow stores are static, so they are emptied to keep records and reviews from
        // leaking between tests.
        ShadowHistoryManager.reset()
        shadows.ShadowDailyReviewApi.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Walks the view tree depth first and collects the text of every TextView with the given id,
     * in on-screen order.
     */
    private fun texts(v: View, id: Int): List<String> = when {
        v is TextView && v.id == id -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), id) }
        else -> emptyList()
    }

    /**
     * Today's review made from records at today's noon (GMT+8, the review store's day), so the day
     * they fall on does not depend on the hour the test runs; then the main screen's History tab,
     * the weekly module's calendar link and the calendar it opens.
     */
    private fun reviewTodayAndOpenCalendar(today: String, vararg records: String): CalendarActivity {
        val app = RuntimeEnvironment.getApplication()
        // Sets the emulated clock to the wall clock, so the clock the app reads agrees with the
        // real current time used to compute todayKey.
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        ShadowAccountManager.signIn("u1")
        // Marks today as a day with activity for the stats store.
        ShadowStatsManager.pingDays.add(today)
        // Adding i milliseconds keeps the records' times distinct and in argument order.
        records.forEachIndexed { i, text -> ShadowHistoryManager.addRecord(text, noonOf(today) + i) }
        // The review is generated with an empty callback; idle completes the work it posts.
        DailyReviewApi.generate(today) {}
        idle()
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.tabHistory.performClick()
        idle()
        main.historyFragment.binding!!.moduleTabWeeklySummary.performClick()
        idle()
        // The weekly module's views sit under the parent of the fragment container, so the
        // calendar link is searched for there by its text.
        val weeklyRoot = main.historyFragment.binding!!.fragmentContainer.parent as View
        val links = ArrayList<View>()
        weeklyRoot.findViewsWithText(links, main.getString(R.string.weekly_calendar), View.FIND_VIEWS_WITH_TEXT)
        links.single().performClick()
        // generateSequence keeps popping started intents and stops at the first one for
        // CalendarActivity.
        val open = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == CalendarActivity::class.java.name }
        // The calendar highlights the week that contains today.
        assertEquals(DateKeyUtils.weekStart(today), open.getStringExtra(CalendarActivity.EXTRA_HIGHLIGHT_START))
        return Robolectric.buildActivity(CalendarActivity::class.java, Intent(open)).setup().get()
    }

    /**
     * Adds 12 × 3 600 000 = 43 200 000 ms to the parsed day's start, which gives noon.
     */
    private fun noonOf(day: String) = DateKeyUtils.parseCalendar(day)!!.timeInMillis + 12 * 3_600_000L

    private fun openDetail(calendar: CalendarActivity, day: String): WeeklyDayDetailActivity {
        // dayCells is keyed by date string; tapping a cell's frame starts the detail screen for
        // that date.
        calendar.dayCells.getValue(day).frame.performClick()
        val dayIntent = shadowOf(calendar).nextStartedActivity
        assertEquals(day, dayIntent.getStringExtra(WeeklyDayDetailActivity.EXTRA_DATE))
        return Robolectric.buildActivity(WeeklyDayDetailActivity::class.java, Intent(dayIntent)).setup().get()
    }

    @Test
    fun calendarMarksReviewedDaysWhoseDetailFollowsAndRegenerates() {
        val today = DateKeyUtils.todayKey()
        val calendar = reviewTodayAndOpenCalendar(today, "plan the garden beds")
        val cell = calendar.dayCells.getValue(today)
        assertTrue(cell.enabled && cell.marker.visibility == View.VISIBLE)
        // Only today has a review, so it is the only enabled cell.
        assertEquals(listOf(today), calendar.dayCells.values.filter { it.enabled }.map { it.date })
        val detail = openDetail(calendar, today)
        val root = detail.window.decorView
        assertEquals(listOf("plan the garden beds"), texts(root, R.id.tv_content))
        // One short record is not enough for a review: regenerate is refused without asking.
        root.findViewById<View>(R.id.btn_regenerate).performClick()
        idle()
        assertTrue(detail.supportFragmentManager.fragments.isEmpty())
        // These five records fall a second before the first one; with it they make six records
        // totalling 131 characters, enough for a review.
        listOf("water the roses every evening", "buy seeds for the spring", "fix the fence by the shed",
            "ask about the compost", "mow the lawn").forEachIndexed { i, text -> ShadowHistoryManager.addRecord(text, noonOf(today) - 1_000 + i) }
        // The star follows the key point: it is on the attention list until it is starred off.
        root.findViewById<View>(R.id.btn_star).performClick()
        assertEquals(listOf("plan the garden beds"), DailyReviewApi.queryActiveAttentions().map { it.content })
        assertEquals(detail.getString(R.string.day_detail_starred), texts(detail.window.decorView, R.id.btn_star).single())
        detail.window.decorView.findViewById<View>(R.id.btn_star).performClick()
        assertTrue(DailyReviewApi.queryActiveAttentions().isEmpty())

        // With six records of 100 characters it asks first; confirming generates the day's review anew
        // and tells the screens that show review data (the Home tab, the attention list) once.
        var changes = 0
        val listener = VoidCallback { changes++ }
        // The listener list is changed only while holding its monitor, both when adding and when
        // removing.
        synchronized(DailyReviewApi.listeners) { DailyReviewApi.listeners.add(listener) }
        root.findViewById<View>(R.id.btn_regenerate).performClick()
        idle()
        val dialog = detail.supportFragmentManager.findFragmentByTag("weekly_regenerate_confirm") as DialogFragment
        dialog.requireDialog().findViewById<View>(R.id.confirm_btn).performClick()
        idle()
        synchronized(DailyReviewApi.listeners) { DailyReviewApi.listeners.remove(listener) }
        // The confirmed regeneration notifies the listeners exactly once.
        assertEquals(1, changes)
        assertFalse(detail.generating)
        // The regenerated review lists the key points in this new order.
        assertEquals(listOf("water the roses every evening", "fix the fence by the shed", "buy seeds for the spring",
            "ask about the compost", "plan the garden beds"), texts(detail.window.decorView, R.id.tv_content))
    }

    private fun swipeLeft(card: View) {
        val t = android.os.SystemClock.uptimeMillis()
        // The drag runs from x 150 through 60 to -150, 300 pixels to the left.
        for ((i, action, x) in listOf(Triple(0, MotionEvent.ACTION_DOWN, 150f), Triple(1, MotionEvent.ACTION_MOVE, 60f),
                Triple(2, MotionEvent.ACTION_MOVE, -150f), Triple(3, MotionEvent.ACTION_UP, -150f))) {
            // A slow drag (a second a step), so the release snaps by distance rather than as a fling.
            val e = MotionEvent.obtain(t, t + i * 1_000L, action, x, 10f, 0)
            card.dispatchTouchEvent(e)
            e.recycle()
        }
        // Advances the looper 400 ms so the card's snap animation ends before its state is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400))
    }

    @Test
    fun dayDetailKeyPointsAreSwipeCardsOneOpenAtATimeWhoseEditSavesInPlace() {
        val today = DateKeyUtils.todayKey()
        val detail = openDetail(reviewTodayAndOpenCalendar(today, "plan the garden beds", "water the roses"), today)
        idle()
        // Each child of ll_items is one key point's SwipeRevealLayout.
        val cards = detail.findViewById<ViewGroup>(R.id.ll_items).let { g -> (0 until g.childCount).map { g.getChildAt(it) as SwipeRevealLayout } }
        assertEquals(2, cards.size)
        swipeLeft(cards[0])
        assertTrue(cards[0].isOpen)
        assertSame(cards[0], detail.expandedCard)
        // Opening the second card closes the first.
        swipeLeft(cards[1])
        assertTrue(cards[1].isOpen && !cards[0].isOpen)
        assertSame(cards[1], detail.expandedCard)

        // The open card's Edit button edits its key point in place; saving stores it and lists it anew.
        val first = (cards[1].getChildAt(0) as ViewGroup).findViewById<TextView>(R.id.tv_content).text.toString()
        (cards[1].getChildAt(1) as ViewGroup).getChildAt(0).performClick()
        val input = cards[1].findViewById<EditText>(R.id.et_input)
        assertEquals(first, input.text.toString())
        // Edit shows the inline edit row, prefilled with the key point's text.
        assertTrue(cards[1].findViewById<View>(R.id.row_edit).visibility == View.VISIBLE)
        input.setText("$first at dawn")
        cards[1].findViewById<View>(R.id.btn_save).performClick()
        // The save writes through to the stored review card for today, not only to the screen.
        assertTrue("$first at dawn" in DailyReviewApi.queryCards(today, today).single().items.map { it.content })
        assertTrue("$first at dawn" in texts(detail.window.decorView, R.id.tv_content))
        // Saving closes the card, so no card is left expanded.
        assertNull(detail.expandedCard)
    }

    @Test
    fun monthGridHelpers() {
        // 2028 is a leap year, so February has 29 days.
        assertEquals(29, DateKeyUtils.daysInMonth("2028-02"))
        assertEquals(31, DateKeyUtils.daysInMonth("2026-12"))
        assertEquals("2026-12-05", DateKeyUtils.formatMonthNumber(5, "2026-12"))
        assertEquals(listOf(2026, 12, 5), listOf(DateKeyUtils.yearOf("2026-12"), DateKeyUtils.monthOf("2026-12"), DateKeyUtils.dayOfMonth("2026-12-05")))
        // Monday 0 … Sunday 6: December 2026 begins on a Tuesday.
        assertEquals(listOf(1, 6, 0), listOf("2026-12-01", "2026-12-20", "2026-12-21").map { DateKeyUtils.weekdayIndex(it) })
    }
}
