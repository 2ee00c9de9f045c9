/*
 * Robolectric tests for the History tab, hosted in a plain FragmentActivity. HistoryFragment holds
 * an InputMethodHistoryFragment child that loads records on the IO dispatcher, so settle polls its
 * loading flag before the list is read. The tests check newest-first paging of 30, the retention
 * menu and sheet, and the daily review card controller from the promo to the generated state. The
 * shadow stores for history, reviews and the account are reset before each test.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import app.ui.lists.DictationRecord
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.DateKeyUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import shadows.ShadowAccountManager
import shadows.ShadowDailyReviewApi
import shadows.ShadowHistoryManager
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryFragmentTest {
    /** Noon of today in GMT+8, the review store's day: records made "now" stay on today whatever the hour the test runs. */
    private val now = DateKeyUtils.parseCalendar(DateKeyUtils.todayKey())!!.timeInMillis + 12 * 3_600_000L

    @Before
    fun clearStores() {
        ShadowHistoryManager.reset()
        ShadowDailyReviewApi.reset()
        ShadowAccountManager.reset()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Hosts the History tab in a plain activity, as the main screen does. */
    private fun openHistory(): HistoryFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val history = HistoryFragment()
        // commitNow adds the fragment synchronously, so its view exists when this returns.
        activity.supportFragmentManager.beginTransaction().add(container.id, history).commitNow()
        idle()
        return history
    }

    /** The list loads on the IO dispatcher: waits until the load has settled on the main thread. */
    private fun listOf(history: HistoryFragment): InputMethodHistoryFragment {
        // single fails unless the History tab holds exactly one record-list child.
        val list = history.childFragmentManager.fragments.filterIsInstance<InputMethodHistoryFragment>().single()
        settle(list)
        return list
    }

    private fun settle(list: InputMethodHistoryFragment) {
        val deadline = System.currentTimeMillis() + 5_000
        idle()
        // Polls every 5 ms, for at most 5 seconds, until the list is no longer loading, running
        // main-looper tasks in between.
        while (list.loading && System.currentTimeMillis() < deadline) {
            Thread.sleep(5)
            idle()
        }
    }

    /**
     * The list's items mix records with other rows; only the DictationRecord entries are compared.
     */
    private fun records(f: InputMethodHistoryFragment) = f.items.filterIsInstance<DictationRecord>()

    private fun layout(view: View) {
        // Fixed 1080x2200 measure and layout, followed by idle, so the RecyclerView binds rows
        // whose text can be read.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 2200)
        idle()
    }

    @Test
    fun historyTabListsStoredRecordsNewestFirstUnderTheReviewCard() {
        ShadowHistoryManager.addRecord("Buy oat milk on the way home", now - 60_000)
        ShadowHistoryManager.addRecord("Meeting moved to Thursday at ten", now - 1_000)
        val history = openHistory()
        val view = history.requireView()
        val list = listOf(history)
        layout(view)

        // The record at now-1000 is newer than the one at now-60000, so it comes first.
        assertEquals(listOf("Meeting moved to Thursday at ten", "Buy oat milk on the way home"), records(list).map { it.content })
        val shown = texts(list.binding!!.recyclerView)
        assertTrue(shown.contains("Meeting moved to Thursday at ten"))
        assertTrue(shown.contains("Buy oat milk on the way home"))
        // The page header carries the daily review card (too few records: locked promo).
        assertTrue(shown.contains(view.context.getString(R.string.rr_card_promo_locked_title)))

        val bitmap = Bitmap.createBitmap(1080, 2200, Bitmap.Config.ARGB_8888)
        // Draws the laid-out tab into a bitmap in native graphics mode and writes
        // target/history.png; nothing is asserted on the image.
        view.draw(android.graphics.Canvas(bitmap))
        File("target").mkdirs()
        File("target/history.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun theMenusRetentionEntryShowsTheStoredPolicyAndItsSheetSavesANewOne() {
        val history = openHistory()
        // Each call reopens the menu popup; its first entry is the retention entry, whose text
        // ends with the current policy.
        fun menuEntry(): TextView {
            history.binding!!.historyMenuEntry.performClick()
            val menu = shadowOf(history.requireActivity().application).latestPopupWindow.contentView as ViewGroup
            return menu.getChildAt(0) as TextView
        }
        val entry = menuEntry()
        assertTrue(entry.text.endsWith("60 days"))
        entry.performClick()
        idle()
        val sheet = history.childFragmentManager.findFragmentByTag("record_retention") as OptionListSheetFragment
        // Only the "manual" option's check icon is visible when the sheet opens.
        assertEquals(listOf("manual"), sheet.rows.filter { it.iconView.visibility == View.VISIBLE }.map { it.option.optionId })
        sheet.rows.first { it.option.optionId == "7d" }.row.performClick()
        // Advances the looper 500 ms so delayed work from the tap runs before the stored retention
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500))
        assertEquals("7d", DailyReviewApi.getRetention())
        assertTrue(menuEntry().text.endsWith("7 days"))
    }

    @Test
    fun listLoadsThirtyRecordsPerPage() {
        // Times run from now-35000 to now-1000, so "note 34" is the newest and leads the list.
        repeat(35) { ShadowHistoryManager.addRecord("note $it", now - 35_000 + it * 1_000L) }
        val list = listOf(openHistory())
        // The first page holds 30 records, and endReached stays false because more remain.
        assertEquals(30, records(list).size)
        assertEquals("note 34", records(list).first().content)
        assertFalse(list.endReached)

        // loadMore brings in the remaining five; after that, endReached is true and pageSize reads
        // 35.
        list.loadMore()
        settle(list)
        assertEquals(35, records(list).size)
        assertEquals("note 0", records(list).last().content)
        assertEquals(35, list.pageSize)
        assertTrue(list.endReached)
    }

    private fun addEligibleDay() = repeat(6) {
        // Six records of 44 characters each make 264 characters, above the 100 needed.
        ShadowHistoryManager.addRecord("Dictated note number $it about the garden plan", now - 10_000 + it * 1_000L)
    }

    @Test
    fun anonymousUserCannotGenerateTheDailyReview() {
        addEligibleDay()
        val history = openHistory()
        layout(history.requireView())
        val controller = history.dailyReviewController!!
        assertEquals(RecordReviewModuleManager.CardState.PROMO_READY, controller.cardState)

        // Without a signed-in user, tapping the promo action generates nothing and leaves the card
        // in PROMO_READY.
        controller.cardViews.single().promoState.actionButton.performClick()
        idle()
        assertEquals(RecordReviewModuleManager.CardState.PROMO_READY, controller.cardState)
        assertTrue(DailyReviewApi.queryCards(DateKeyUtils.todayKey(), DateKeyUtils.todayKey()).isEmpty())
    }

    @Test
    fun signedInUserGeneratesTheDailyReviewFromTheDaysRecords() {
        ShadowAccountManager.signIn("u1")
        addEligibleDay()
        val history = openHistory()
        layout(history.requireView())
        val controller = history.dailyReviewController!!
        val card = controller.cardViews.single()

        card.promoState.actionButton.performClick()
        // The state moves to GENERATING as soon as the button is tapped; DATA follows only after
        // the posted work runs.
        assertEquals(RecordReviewModuleManager.CardState.GENERATING, controller.cardState)
        idle()
        assertEquals(RecordReviewModuleManager.CardState.DATA, controller.cardState)
        // The card shows the day's six records and three key points.
        assertEquals("6", card.recordCountText.text.toString())
        assertEquals(3, card.keyPointsContainer.childCount)
    }

    @Test
    fun reviewNeedsMoreThanFiveRecordsAndHundredCharacters() {
        val today = DateKeyUtils.todayKey()
        // Five records of 100 characters give 500 characters, but five records are not enough.
        repeat(5) { ShadowHistoryManager.addRecord("x".repeat(100), now - 10_000 + it) }
        assertFalse(DailyReviewApi.isEligibleForReview(today))
        ShadowHistoryManager.addRecord("short", now - 5_000)
        // A sixth record, however short, makes the day eligible.
        assertTrue(DailyReviewApi.isEligibleForReview(today))
        ShadowHistoryManager.reset()
        // Six records of 16 characters give 96 characters, under the 100 needed.
        repeat(6) { ShadowHistoryManager.addRecord("0123456789abcdef", now - 10_000 + it) } // 96 characters
        assertFalse(DailyReviewApi.isEligibleForReview(today))
    }

    /**
     * Only TextViews that are shown count, so hidden views in a laid-out list do not appear in the
     * result.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
        is android.view.ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
