package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.activities.WeeklyDayDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun texts(v: View, id: Int): List<String> = when {
        v is TextView && v.id == id -> listOf(v.text.toString())
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it), id) }
        else -> emptyList()
    }

    @Test
    fun calendarMarksReviewedDaysWhoseDetailFollowsAndRegenerates() {
        val app = RuntimeEnvironment.getApplication()
        android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis())
        val today = DateKeyUtils.todayKey()
        ShadowAccountManager.signIn("u1")
        ShadowStatsManager.pingDays.add(today)
        ShadowHistoryManager.addRecord("plan the garden beds", System.currentTimeMillis() - 2_000)
        DailyReviewApi.generate(today) {}
        idle()
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        main.tabHistory.performClick()
        idle()
        main.historyFragment.binding!!.moduleTabWeeklySummary.performClick()
        idle()
        val weeklyRoot = main.historyFragment.binding!!.fragmentContainer.parent as View
        val links = ArrayList<View>()
        weeklyRoot.findViewsWithText(links, main.getString(R.string.weekly_calendar), View.FIND_VIEWS_WITH_TEXT)
        links.single().performClick()
        val open = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component?.className == CalendarActivity::class.java.name }
        assertEquals(DateKeyUtils.weekStart(today), open.getStringExtra(CalendarActivity.EXTRA_HIGHLIGHT_START))

        val calendar = Robolectric.buildActivity(CalendarActivity::class.java, Intent(open)).setup().get()
        val cell = calendar.dayCells.getValue(today)
        assertTrue(cell.enabled && cell.marker.visibility == View.VISIBLE)
        assertEquals(listOf(today), calendar.dayCells.values.filter { it.enabled }.map { it.date })
        cell.frame.performClick()
        val dayIntent = shadowOf(calendar).nextStartedActivity
        assertEquals(today, dayIntent.getStringExtra(WeeklyDayDetailActivity.EXTRA_DATE))

        val detail = Robolectric.buildActivity(WeeklyDayDetailActivity::class.java, Intent(dayIntent)).setup().get()
        val root = detail.window.decorView
        assertEquals(listOf("plan the garden beds"), texts(root, R.id.tv_content))
        // One short record is not enough for a review: regenerate is refused without asking.
        root.findViewById<View>(R.id.btn_regenerate).performClick()
        idle()
        assertTrue(detail.supportFragmentManager.fragments.isEmpty())
        val now = System.currentTimeMillis()
        listOf("water the roses every evening", "buy seeds for the spring", "fix the fence by the shed",
            "ask about the compost", "mow the lawn").forEachIndexed { i, text -> ShadowHistoryManager.addRecord(text, now - 1_000 + i) }
        // The star follows the key point: it is on the attention list until it is starred off.
        root.findViewById<View>(R.id.btn_star).performClick()
        assertEquals(listOf("plan the garden beds"), DailyReviewApi.queryActiveAttentions().map { it.content })
        assertEquals(detail.getString(R.string.day_detail_starred), texts(detail.window.decorView, R.id.btn_star).single())
        detail.window.decorView.findViewById<View>(R.id.btn_star).performClick()
        assertTrue(DailyReviewApi.queryActiveAttentions().isEmpty())

        // With six records of 100 characters it asks first; confirming generates the day's review anew.
        root.findViewById<View>(R.id.btn_regenerate).performClick()
        idle()
        val dialog = detail.supportFragmentManager.findFragmentByTag("weekly_regenerate_confirm") as DialogFragment
        dialog.requireDialog().findViewById<View>(R.id.confirm_btn).performClick()
        idle()
        assertFalse(detail.generating)
        assertEquals(listOf("water the roses every evening", "fix the fence by the shed", "buy seeds for the spring",
            "ask about the compost", "plan the garden beds"), texts(detail.window.decorView, R.id.tv_content))
    }

    @Test
    fun monthGridHelpers() {
        assertEquals(29, DateKeyUtils.daysInMonth("2028-02"))
        assertEquals(31, DateKeyUtils.daysInMonth("2026-12"))
        assertEquals("2026-12-05", DateKeyUtils.formatMonthNumber(5, "2026-12"))
        assertEquals(listOf(2026, 12, 5), listOf(DateKeyUtils.yearOf("2026-12"), DateKeyUtils.monthOf("2026-12"), DateKeyUtils.dayOfMonth("2026-12-05")))
        // Monday 0 … Sunday 6: December 2026 begins on a Tuesday.
        assertEquals(listOf(1, 6, 0), listOf("2026-12-01", "2026-12-20", "2026-12-21").map { DateKeyUtils.weekdayIndex(it) })
    }
}
