/*
 * Exercises SearchActivity under Robolectric, using memos stored in ShadowSelreTraEngine and
 * input-method records in ShadowHistoryManager. The search and the store answer off the main
 * thread, so settle and the repeat loop alternate between advancing the main looper and short real
 * sleeps until a condition holds or the budget runs out. Results are read from the RecyclerView
 * with id R.id.skip_button, the query is typed into R.id.aliases, and taps are followed into the
 * Intent the activity starts for SelreTraDetailActivity, whose EXTRA_INITIAL_TAB chooses the
 * detail tab. The fragment results request_edit_record and request_delete_record play the part of
 * the record's detail sheet.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import selretra.data.SearchResult
import shadows.ShadowHistoryManager
import shadows.ShadowSelreTraEngine
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SearchActivityTest {
    /** The search runs on the IO dispatcher: lets its result come back to the main thread (at most 10 s). */
    private fun settle(done: () -> Boolean) {
        // Returns without failing when the 400 rounds are used up; every caller asserts
        // afterwards, so a timeout shows up as a wrong value.
        for (i in 0 until 400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            if (done()) return
            Thread.sleep(25)
        }
    }

    /** A memo whose transcript says "Bank". */
    private fun storeMemo() {
        val r = ShadowSelreTraEngine.Record()
        r.id = "m1"
        r.title = "Monday"
        // Only the second paragraph contains Bank, and it is capitalised, so the later lowercase
        // query bank also shows that matching ignores case.
        r.paragraphs += listOf("lunch was fine", "we should call the Bank today")
        ShadowSelreTraEngine.records[r.id] = r
    }

    @Test
    fun theMemosSearchFindsARecordByAWordItSaysAndOpensItsTranscript() {
        storeMemo()
        // History's search entry, from the Memos tab.
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(host).apply { id = View.generateViewId() }
        host.setContentView(container)
        val history = HistoryFragment()
        host.supportFragmentManager.beginTransaction().add(container.id, history).commitNow()
        // The Memos tab is shown before the search entry is tapped, and the looper is idled so the
        // tab change has run.
        history.showSuijiTab()
        shadowOf(Looper.getMainLooper()).idle()
        history.requireView().findViewById<View>(R.id.history_search_entry).performClick()
        // The Intent the fragment started is replayed to build SearchActivity, so any extras it
        // carries reach the activity.
        val search = Robolectric.buildActivity(SearchActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        search.findViewById<EditText>(R.id.aliases).setText("bank")
        val list = search.findViewById<RecyclerView>(R.id.skip_button)
        settle { list.adapter != null }
        // A RecyclerView creates no view holders until it is measured and laid out, and without
        // this findViewHolderForAdapterPosition would return null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 2200)
        assertEquals(1, list.adapter!!.itemCount)
        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        // The row shows the paragraph that matched, with a Transcript: prefix, not the record's
        // first paragraph.
        assertEquals("Transcript: we should call the Bank today", row.findViewById<TextView>(R.id.old_note_first_match).text.toString())
        row.performClick()
        val detail = shadowOf(search).nextStartedActivity
        assertEquals(SelreTraDetailActivity::class.java.name, detail.component!!.className)
        assertEquals("m1", detail.getStringExtra(SelreTraDetailActivity.EXTRA_RECORD_ID))
        // A transcript-only hit opens tab 0.
        assertEquals(0, detail.getIntExtra(SelreTraDetailActivity.EXTRA_INITIAL_TAB, -1))
    }

    @Test
    fun aWordErasedBeforeItsSearchRunsLeavesTheListEmpty() {
        storeMemo()
        // Opened directly with the extra set, without the History host.
        val intent = Intent(RuntimeEnvironment.getApplication(), SearchActivity::class.java).putExtra("initial_tab", 1)
        val search = Robolectric.buildActivity(SearchActivity::class.java, intent).setup().get()
        val field = search.findViewById<EditText>(R.id.aliases)
        field.setText("bank")
        // Cleared straight away, before the debounce lets a search for bank run.
        field.setText("")
        // Past the typing's debounce and the store's answer.
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(25) }
        // A null adapter means no result was delivered at all, not merely an empty one.
        assertEquals(null, search.findViewById<RecyclerView>(R.id.skip_button).adapter)
    }

    @Test
    fun aHitOpensTheDetailTabOfItsFirstMatchedPart() {
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        // Calls SearchResultHandler directly with flags saying which parts matched, then reads the
        // tab from the Intent it starts; the other fields are the same in every call.
        fun tabFor(annotation: Boolean, manualTodo: Boolean, summary: Boolean, transcript: Boolean, aiTodo: Boolean): Int {
            SearchResultHandler(search, 1)(SearchResult("m", "t", "", "", "", "", "", false, annotation, manualTodo, summary, transcript, aiTodo, 0L))
            return shadowOf(search).nextStartedActivity.getIntExtra(SelreTraDetailActivity.EXTRA_INITIAL_TAB, -1)
        }
        // Original 0, summary 1, todos 2; a marker hit wins over the rest, a title-only hit shows the original.
        assertEquals(0, tabFor(annotation = true, manualTodo = true, summary = true, transcript = false, aiTodo = true))
        assertEquals(2, tabFor(annotation = false, manualTodo = true, summary = true, transcript = true, aiTodo = false))
        assertEquals(1, tabFor(annotation = false, manualTodo = false, summary = true, transcript = true, aiTodo = true))
        assertEquals(0, tabFor(annotation = false, manualTodo = false, summary = false, transcript = true, aiTodo = true))
        assertEquals(2, tabFor(annotation = false, manualTodo = false, summary = false, transcript = false, aiTodo = true))
        assertEquals(0, tabFor(annotation = false, manualTodo = false, summary = false, transcript = false, aiTodo = false))
    }

    @Test
    fun anInputMethodHitIsEditedFromItsDetailAndDeletedOnlyOnceTheConfirmAgrees() {
        // Reset so the history holds only this record, which single() below relies on.
        ShadowHistoryManager.reset()
        val id = ShadowHistoryManager.addRecord("Call the bank at noon", System.currentTimeMillis()).id
        val search = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
        search.findViewById<EditText>(R.id.aliases).setText("bank")
        val list = search.findViewById<RecyclerView>(R.id.skip_button)
        settle { list.adapter != null }
        fun askDelete(): DialogFragment {
            // What the record's detail sheet sends when its delete is tapped.
            search.supportFragmentManager.setFragmentResult("request_delete_record", bundleOf("db_id" to id, "position" to 0))
            shadowOf(Looper.getMainLooper()).idle()
            // The confirm dialog is found by its tag once the looper has shown it.
            return search.supportFragmentManager.findFragmentByTag("confirm_delete") as DialogFragment
        }
        // The sheet's saved edit is stored and shown in the row.
        search.supportFragmentManager.setFragmentResult("request_edit_record", bundleOf("db_id" to id, "new_text" to "Call the bank at one"))
        // Waits until the edit reaches the store, then asserts so that a timeout still fails.
        settle { HistoryManager.query(100, 0).single().text == "Call the bank at one" }
        assertEquals("Call the bank at one", HistoryManager.query(100, 0).single().text)
        // Cancel leaves both the row and the stored record in place.
        askDelete().requireView().findViewById<View>(R.id.cancel_btn).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, list.adapter!!.itemCount)
        askDelete().requireView().findViewById<Button>(R.id.confirm_btn).performClick()
        // Confirm removes the row, and the store is checked as well.
        settle { list.adapter!!.itemCount == 0 }
        assertEquals(0, list.adapter!!.itemCount)
        assertEquals(0, HistoryManager.query(100, 0).size)
    }
}
