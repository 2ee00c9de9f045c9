package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Looper
import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import org.junit.Assert.assertEquals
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
    private val now = System.currentTimeMillis()

    @Before
    fun clearStores() {
        ShadowHistoryManager.reset()
        ShadowAccountManager.reset()
        ShadowStatsManager.pingDays.add(DateKeyUtils.todayKey()) // one active day shows the weekly tab
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openWeekly(): WeeklySummaryModuleView {
        val app = RuntimeEnvironment.getApplication()
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.tabHistory.performClick()
        idle()
        val history = activity.historyFragment
        history.binding!!.moduleTabWeeklySummary.performClick()
        idle()
        val root = history.binding!!.fragmentContainer.parent as ViewGroup
        return (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<WeeklySummaryModuleView>().single()
    }

    @Test
    fun weeklyTabSummarisesThisWeeksRecords() {
        ShadowAccountManager.signIn("u1")
        ShadowHistoryManager.addRecord("plan the garden", now - 2_000)
        ShadowHistoryManager.addRecord("call mum", now - 1_000)
        ShadowHistoryManager.addRecord("last week's note", now - 8 * 86_400_000L)
        val weekly = openWeekly()

        val summary = weekly.summary!!
        assertEquals(DateKeyUtils.weekStart(DateKeyUtils.todayKey()), summary.startDate)
        assertEquals(2, summary.recordCount)
        assertEquals(20, summary.wordCount)
        assertEquals(7, summary.daily.size)
    }

    @Test
    fun anonymousUsersAndEmptyWeeksGetNoSummary() {
        ShadowHistoryManager.addRecord("plan the garden", now - 2_000)
        assertNull(openWeekly().summary)
        ShadowAccountManager.signIn("u1")
        ShadowHistoryManager.reset()
        val weekly = openWeekly()
        assertNull(weekly.summary)
    }

    @Test
    fun weekRunsFromMondayToSunday() {
        assertEquals("2026-12-14", DateKeyUtils.weekStart("2026-12-14"))
        assertEquals("2026-12-14", DateKeyUtils.weekStart("2026-12-20"))
        assertEquals("2026-12-21", DateKeyUtils.weekStart("2026-12-21"))
        assertEquals("2026-12-28", DateKeyUtils.weekStart("2027-01-03"))
    }
}
