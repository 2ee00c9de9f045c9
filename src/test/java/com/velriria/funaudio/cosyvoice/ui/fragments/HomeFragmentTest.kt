/*
 * Hosts HomeFragment alone in a plain FragmentActivity with native graphics, seeding
 * ShadowStatsManager and ShadowDailyReviewApi before the fragment starts. The tests check the stat
 * tiles, the attention card, the offline retry, word-count formatting per language, the
 * announcement window and banner auto-advance. clearStores empties both shadows and resets the
 * language to English before each test, because one test switches it. startHome sets the clock and
 * an online network before adding the fragment, so the fragment's first refresh already sees both.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.LocaleManager
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import shadows.ShadowStatsManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeFragmentTest {

    @org.junit.Before
    fun clearStores() {
        ShadowStatsManager.reset()
        shadows.ShadowDailyReviewApi.reset()
        LocaleManager.saveLanguage(org.robolectric.RuntimeEnvironment.getApplication(), "en")
    }

    /**
     * at defaults to the current time; the announcement test passes an earlier instant, so the
     * clock can later be moved forward.
     */
    private fun startHome(at: Long = System.currentTimeMillis()): Pair<FragmentActivity, HomeFragment> {
        // HomeFragment reads the (instrumented) clock, which only moves forward.
        SystemClock.setCurrentTimeMillis(at)
        // Online: the default network gets the internet capability.
        val cm = org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.net.ConnectivityManager::class.java)
        // Builds capabilities with NET_CAPABILITY_INTERNET and attaches them to the active
        // network, so the fragment sees a connection.
        val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val home = HomeFragment()
        // commitNow attaches the fragment synchronously, and the idle that follows runs the
        // loading it posted.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, home).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        return activity to home
    }

    @Test
    fun homeShowsUsageFromStoredInputAndOpensTheAttentionList() {
        ShadowStatsManager.recordInput(LocalDate.now().minusDays(1), 20000, 600)
        ShadowStatsManager.recordInput(LocalDate.now(), 3456, 300)
        DailyReviewApi.addAttention(1, "2026-12-01#1", "Call the dentist")
        val (activity, home) = startHome()
        val b = home.binding!!

        // 23456 words in all: K below a million; minutes are whole seconds / 60.
        assertEquals("23K", b.statWords.tvValue.text.toString())
        assertEquals("15", b.statSpeech.tvValue.text.toString())       // 900 s typing
        // The expected value is (23456 × 2 − 900) / 60 = 46012 / 60, which integer division makes
        // 766.
        assertEquals((23456 * 2 - 900) / 60, b.statSaved.tvValue.text.toString().toInt())
        assertEquals(View.VISIBLE, b.attentionCard.root.visibility)

        // Draws the whole window into a bitmap and writes it to target/home.png; nothing about the
        // image is asserted.
        val out = File("target/home.png")
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        b.attentionCard.root.performClick()
        // Robolectric records started intents, so the click is checked by the target activity's
        // class name.
        assertEquals("com.velriria.funaudio.cosyvoice.ui.AttentionListActivity",
            shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun tappingTheOfflineStatsLoadsThemOnceTheNetworkIsBack() {
        val (_, home) = startHome()
        val b = home.binding!!
        // The page as an earlier offline refresh left it; the input arrives afterwards.
        b.layoutStats.visibility = View.GONE
        b.layoutStatsOffline.visibility = View.VISIBLE
        ShadowStatsManager.recordInput(LocalDate.now(), 1200, 60)
        // With the network online, tapping the offline panel reloads; 1200 is shown in full,
        // unlike 23456, which shows as 23K.
        b.layoutStatsOffline.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(View.VISIBLE, b.layoutStats.visibility)
        assertEquals(View.GONE, b.layoutStatsOffline.visibility)
        assertEquals("1200", b.statWords.tvValue.text.toString())
    }

    @Test
    fun wordCountUsesChineseUnitsOrKAndM() {
        val ctx = org.robolectric.RuntimeEnvironment.getApplication()
        LocaleManager.saveLanguage(ctx, "zh_CN")
        ShadowStatsManager.recordInput(LocalDate.now(), 123456, 60)
        val home = startHome().second
        // 123456 is shown as 12 with the 万 unit, that is 123456 / 10000 with the fraction dropped.
        assertEquals("12", home.binding!!.statWords.tvValue.text.toString())
        assertEquals(" 万words", home.binding!!.statWords.tvUnit.text.toString())

        LocaleManager.saveLanguage(ctx, "en")
        // Adds the difference, so today's total becomes 2345678, which English shows as 2.3M.
        ShadowStatsManager.recordInput(LocalDate.now(), 2345678 - 123456, 60)
        // A fresh activity and fragment are built so the saved language applies.
        val en = startHome().second
        assertEquals("2.3M", en.binding!!.statWords.tvValue.text.toString())
    }

    @Test
    fun announcementShowsOnlyFromSeptember18ToOctober1() {
        // Starts with the clock before every checked day, because the instrumented clock only
        // moves forward.
        val home = startHome(Calendar.getInstance().apply { clear(); set(2026, Calendar.SEPTEMBER, 1) }.timeInMillis).second
        fun shownAt(year: Int, month: Int, day: Int): Boolean {
            // clear() zeroes every field, so only the given day at noon counts; months are
            // zero-based Calendar constants.
            val at = Calendar.getInstance().apply { clear(); set(year, month, day, 12, 0, 0) }
            SystemClock.setCurrentTimeMillis(at.timeInMillis)
            home.updateAnnouncement()
            return home.binding!!.announcement.root.visibility == View.VISIBLE
        }
        assertEquals(false, shownAt(2026, Calendar.SEPTEMBER, 17))
        assertEquals(true, shownAt(2026, Calendar.SEPTEMBER, 25))
        // The closing day itself is hidden at noon, so the window ends before that day starts.
        assertEquals(false, shownAt(2026, Calendar.OCTOBER, 1))
    }

    @Test
    fun bannerAdvancesEvery4Seconds() {
        DailyReviewApi.addAttention(1, "2026-12-01#1", "Send the report")
        val home = startHome().second
        val pager = home.binding!!.bannerPager
        val start = pager.currentItem
        // The pager starts at the position equal to the banner count.
        assertEquals((pager.adapter as BannerAdapter).banners.size, start)
        // 3900 ms leaves the page unchanged and 200 ms more advances it by one, which puts the
        // interval between 3.9 and 4.1 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3900))
        assertEquals(start, pager.currentItem)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(start + 1, pager.currentItem)
    }
}
