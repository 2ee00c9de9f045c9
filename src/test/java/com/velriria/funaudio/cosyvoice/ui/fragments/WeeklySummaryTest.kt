/*
 * Checks the History tab's weekly module inside MainActivity. The shadow history and account
 * stores are static, so `@Before` resets them and marks today as an active day, which makes the
 * weekly tab appear. `openWeekly()` builds a fresh activity each time it is called, opens History
 * and then the weekly tab, and finds the module view beside the fragment container. Records are
 * stamped relative to `now`, noon of today. The tests cover the summary's counts, the daily trend
 * chart, the cases with no summary, the week picker, and the Monday-based week start.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNull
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

/** The History tab's weekly module as the main screen hosts it. */
@RunWith(RobolectricTestRunner::class)
class WeeklySummaryTest {
    /** Noon of today in GMT+8, the review store's day: records made "now" stay on today whatever the hour the test runs. */
    private val now = DateKeyUtils.parseCalendar(DateKeyUtils.todayKey())!!.timeInMillis + 12 * 3_600_000L

    @Before
    fun clearStores() {
        // Without these resets, records and sign-ins from an earlier test would leak into the next
        // one.
        ShadowHistoryManager.reset()
        ShadowAccountManager.reset()
        ShadowStatsManager.pingDays.add(DateKeyUtils.todayKey()) // one active day shows the weekly tab
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openWeekly(): WeeklySummaryModuleView {
        val app = RuntimeEnvironment.getApplication()
        // The privacy agreement is written before the activity is built, so it is in place at
        // setup.
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.tabHistory.performClick()
        idle()
        val history = activity.historyFragment
        history.binding!!.moduleTabWeeklySummary.performClick()
        idle()
        val root = history.binding!!.fragmentContainer.parent as ViewGroup
        // `single()` fails unless exactly one module view sits beside the container.
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<WeeklySummaryModuleView>().single()
    }

    @Test
    fun weeklyTabSummarisesThisWeeksRecords() {
        ShadowAccountManager.signIn("u1")
        ShadowHistoryManager.addRecord("plan the garden", now - 2_000)
        ShadowHistoryManager.addRecord("call mum", now - 1_000)
        // Eight days back always lands in an earlier Monday-to-Sunday week, so only two records
        // count.
        ShadowHistoryManager.addRecord("last week's note", now - 8 * 86_400_000L)
        val weekly = openWeekly()

        val summary = weekly.summary!!
        assertEquals(DateKeyUtils.weekStart(DateKeyUtils.todayKey()), summary.startDate)
        assertEquals(2, summary.recordCount)
        // The count excludes spaces: "plan the garden" gives 4+3+6 = 13 and "call mum" gives 4+3 =
        // 7, for 20 in all.
        assertEquals(20, summary.wordCount)
        // One entry per day of the week.
        assertEquals(7, summary.daily.size)
    }

    @Test
    fun weeklyTabDrawsEachDaysWordsAsATrend() {
        ShadowAccountManager.signIn("u1")
        val today = DateKeyUtils.todayKey()
        ShadowHistoryManager.addRecord("plan the garden", now)
        val chart = openWeekly().trendChart
        assertEquals(View.VISIBLE, chart.visibility)
        assertEquals(7, chart.points.size)
        // The record's 13 characters all fall on today; every other day is zero.
        assertEquals(13, chart.points.single { it.date == today }.wordCount)
        assertEquals(0, chart.points.filter { it.date != today }.sumOf { it.wordCount })
        // The y axis runs to the busiest day, labelled by the chart's formatter.
        assertEquals(13, chart.axisMax())
        assertEquals(chart.context.getString(com.velriria.funaudio.cosyvoice.R.string.weekly_trend_y_axis_value, 13), chart.yLabel(chart.axisMax()))
    }

    @Test
    fun anonymousUsersAndEmptyWeeksGetNoSummary() {
        ShadowHistoryManager.addRecord("plan the garden", now - 2_000)
        // A record exists, but with no one signed in there is no summary.
        assertNull(openWeekly().summary)
        ShadowAccountManager.signIn("u1")
        ShadowHistoryManager.reset()
        val weekly = openWeekly()
        // Signed in, but with the history cleared there is no summary either.
        assertNull(weekly.summary)
    }

    @Test
    fun weekPickerLoadsThePickedWeek() {
        ShadowAccountManager.signIn("u1")
        val today = DateKeyUtils.todayKey()
        // The latest week that has ended: this one on a Sunday, else the one before.
        val latestEnd = if (DateKeyUtils.weekdayIndex(today) == 6) today else DateKeyUtils.addDays(-1, DateKeyUtils.weekStart(today))
        // `latestEnd` is a Sunday: 6 days back is its Monday and 13 days back is the Monday of the
        // week before.
        val earlierStart = DateKeyUtils.addDays(-13, latestEnd)
        // Noon of that Monday, so the record stays on that day.
        ShadowHistoryManager.addRecord("an older note", WeeklyRangePickerSheetFragment.toMillis(earlierStart)!! + 43_200_000L)
        val weekly = openWeekly()
        val label = ArrayList<View>()
        // The module shows its window as "start ~ end". `single()` requires exactly one view with
        // that text.
        weekly.findViewsWithText(label, "${weekly.windowStart} ~ ${weekly.windowEnd}", View.FIND_VIEWS_WITH_TEXT)
        label.single().performClick()
        idle()
        // Walks up from the module view to its HistoryFragment, whose child manager holds the
        // picker sheet.
        val history = FragmentManager.findFragment<HistoryFragment>(weekly)
        val sheet = history.childFragmentManager.findFragmentByTag("weekly_range_picker_sheet") as WeeklyRangePickerSheetFragment
        // A week that has not ended is not offered: the sheet opens on the latest complete one.
        assertEquals(DateKeyUtils.addDays(-6, latestEnd) to latestEnd, sheet.rangeStart to sheet.rangeEnd)
        assertFalse(sheet.nextWeekRow.isEnabled)
        // The "this week" button is enabled only when today is a Sunday, since only then has this
        // week ended.
        assertEquals(DateKeyUtils.weekdayIndex(today) == 6, sheet.thisWeekButton.isEnabled)
        // A tap on a Wednesday picks its whole week; confirm loads it in the module.
        sheet.dayCells.getValue(DateKeyUtils.addDays(2, earlierStart)).frame.performClick()
        // The tapped day is Monday plus 2. The selection widens to the whole week, so it ends at
        // Monday plus 6.
        assertEquals(DateKeyUtils.addDays(6, earlierStart), sheet.rangeEnd)
        // Once an earlier week is picked, the week after it becomes available.
        assertTrue(sheet.nextWeekRow.isEnabled)
        sheet.confirmButton.performClick()
        idle()
        assertEquals(earlierStart, weekly.windowStart)
        // Only the older note falls in the picked week.
        assertEquals(1, weekly.summary!!.recordCount)
        assertNull(history.childFragmentManager.findFragmentByTag("weekly_range_picker_sheet"))
    }

    @Test
    fun weekRunsFromMondayToSunday() {
        // A Monday maps to itself, the Sunday after it maps to the same Monday, the next Monday
        // starts a new week, and a week that spans the turn of the year maps back to its Monday in
        // the old year.
        assertEquals("2026-12-14", DateKeyUtils.weekStart("2026-12-14"))
        assertEquals("2026-12-14", DateKeyUtils.weekStart("2026-12-20"))
        assertEquals("2026-12-21", DateKeyUtils.weekStart("2026-12-21"))
        assertEquals("2026-12-28", DateKeyUtils.weekStart("2027-01-03"))
    }
}
