/*
 * Robolectric tests for the marker sheet that opens from the detail screen's player. Each test
 * seeds the shared shadow engine store with one record and its markers, then opens the detail
 * activity on that record. It then drives the sheet with clicks, back presses, tab changes and
 * synthetic drags. The helpers rely on one order: openDetail builds the activity, openSheet taps
 * the player's entry, finds the fragment by tag and lays out the window, and only then do row and
 * marks read view holders. Every action is followed by idle so that posted work and timed
 * transitions run before the assertions.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Looper
import android.text.style.BackgroundColorSpan
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import app.compat2.SelreTraIntents
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowMediaPlayer
import shadows.ShadowSelreTraEngine
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SelreTraMarkerSheetFragmentTest {
    /**
     * Runs main-looper tasks that fall due within ms of simulated time; the default of 0 only
     * flushes what is already due.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Clears the shared static record store before every test, so a record from an earlier test
     * cannot leak into the next.
     */
    @Before
    fun emptyStore() = ShadowSelreTraEngine.reset()

    /** A memo with markers at 5 s, 20 s and 40 s (stored out of order), its detail on the original tab. */
    private fun openDetail(vararg markers: Pair<Long, String>): SelreTraDetailActivity {
        // The !! fails the test at once if the bundled WAV resource is missing.
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        val r = ShadowSelreTraEngine.Record()
        r.id = "m1"
        r.title = "Standup"
        r.durationSeconds = 60
        r.audioFile = wav
        r.paragraphs += listOf("first words", "second words")
        // Markers are keyed a0, a1, … in argument order and stored as id, text, start ms and an
        // end one second later; for example, 20_000L to "budget agreed" as the first argument
        // becomes [a0, budget agreed, 20000, 21000].
        markers.forEachIndexed { i, (ms, text) -> r.markers["a$i"] = arrayOf<Any>("a$i", text, ms, ms + 1000) }
        ShadowSelreTraEngine.records[r.id] = r
        // Registers a 60 000 ms length for the WAV's data source, matching durationSeconds = 60,
        // so the shadowed player knows the file's duration.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), ShadowMediaPlayer.MediaInfo(60_000, 0))
        val intent = SelreTraIntents.createDetailIntent(RuntimeEnvironment.getApplication(), "m1", "Standup", 0, "test")
        val detail = Robolectric.buildActivity(SelreTraDetailActivity::class.java, intent).setup().get()
        idle()
        return detail
    }

    private fun layout(v: View) {
        // Gives the window a fixed 1080 by 2200 px size, so rows are bound and the sheet's slide
        // offsets are computed against known bounds.
        v.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, 1080, 2200)
    }

    /** Taps the player's marker entry and lays the sheet out as the screen does. */
    private fun openSheet(detail: SelreTraDetailActivity): SelreTraMarkerSheetFragment {
        original(detail).playerView!!.bookmarkButton.performClick()
        idle()
        // The cast fails the test if the tap added no fragment under the marker_sheet tag.
        val sheet = detail.supportFragmentManager.findFragmentByTag("marker_sheet") as SelreTraMarkerSheetFragment
        layout(detail.window.decorView)
        // The 400 ms lets timed work started by opening, such as the sheet's entrance, finish
        // before rows are read.
        idle(400)
        return sheet
    }

    /**
     * If position i has no bound holder, the cast of null throws, so callers lay the window out
     * first.
     */
    private fun row(sheet: SelreTraMarkerSheetFragment, i: Int) = (sheet.markerList!!.findViewHolderForAdapterPosition(i) as BindingViewHolder).binding

    /**
     * f0 is the tag under which the first tab's fragment is looked up.
     */
    private fun original(detail: SelreTraDetailActivity) = detail.supportFragmentManager.findFragmentByTag("f0") as SelreTraOriginalFragment

    @Test
    fun thePlayersMarkerEntryListsTheStoredMarkersAndLocatingOneLocksTheSheetOnItAndSeeksThePlayer() {
        // Markers are passed out of time order (20 s, 5 s, 40 s), so the first assertion proves
        // that the sheet sorts them by time.
        val detail = openDetail(20_000L to "budget agreed", 5_000L to "", 40_000L to "next steps")
        val sheet = openSheet(detail)
        // By time; a marker without text shows no text line.
        assertEquals(listOf("00:05", "00:20", "00:40"), (0..2).map { row(sheet, it).timeText.text.toString() })
        assertEquals(View.GONE, row(sheet, 0).contentText.visibility)
        assertEquals("budget agreed", row(sheet, 1).contentText.text.toString())
        assertEquals(View.VISIBLE, sheet.scrimView!!.visibility)

        row(sheet, 1).locateButton.performClick()
        assertTrue(sheet.lockedMode)
        assertFalse(sheet.layoutManager!!.scrollEnabled)
        assertEquals(View.GONE, sheet.scrimView!!.visibility)
        // Lays out again because locking moves the sheet and changes its list state.
        layout(detail.window.decorView)
        idle()
        // Locked on it: the sheet slid down to that marker's row, whose locate button is faded
        // out, and the player is at the marker.
        assertTrue(sheet.sheetView!!.translationY > 0f)
        assertEquals(0f, row(sheet, 1).locateButton.alpha)
        assertFalse(row(sheet, 1).locateButton.isClickable)
        assertEquals("budget agreed", original(detail).currentAnnotation!!.annotationText)
        assertEquals("00:20", original(detail).playerView!!.currentTimeView.text.toString())

        // Back takes the sheet away (not the detail); no marker is current then.
        detail.onBackPressedDispatcher.onBackPressed()
        idle(400)
        assertNull(detail.supportFragmentManager.findFragmentByTag("marker_sheet"))
        assertNull(original(detail).currentAnnotation)
        assertFalse(detail.isFinishing)
    }

    /** The row's background marks: (start, end, colour). */
    private fun marks(detail: SelreTraDetailActivity, i: Int) = (original(detail).recyclerView!!.findViewHolderForAdapterPosition(i) as ParagraphViewHolder).editor.text
        .let { t -> t.getSpans(0, t.length, BackgroundColorSpan::class.java).map { Triple(t.getSpanStart(it), t.getSpanEnd(it), it.backgroundColor) } }

    @Test
    fun theStoredMarkersAreMarkedInTheTranscriptAndTheLocatedOneInItsOwnColour() {
        val detail = openDetail(40_000L to "next steps")
        layout(detail.window.decorView)
        idle()
        // text_primary is the colour expected for the ordinary marker mark.
        val marker = detail.getColor(R.color.text_primary)
        // The second paragraph (from 30 s) holds the marker; its sentence is marked.
        assertEquals(emptyList<Any>(), marks(detail, 0))
        // The 40 s marker lands in the second paragraph, and (0, 12) spans all 12 characters of
        // "second words".
        assertEquals(listOf(Triple(0, 12, marker)), marks(detail, 1))

        val sheet = openSheet(detail)
        row(sheet, 0).locateButton.performClick()
        layout(detail.window.decorView)
        idle()
        // While the marker is located, a second span in the search highlight colour covers the
        // same range on top of the ordinary mark.
        assertEquals(listOf(Triple(0, 12, marker), Triple(0, 12, detail.getColor(R.color.selretra_search_highlight_bg))), marks(detail, 1))
        detail.onBackPressedDispatcher.onBackPressed()
        idle(400)
        // Once back removes the sheet, only the ordinary mark remains.
        assertEquals(listOf(Triple(0, 12, marker)), marks(detail, 1))
    }

    @Test
    fun aRecordWithoutMarkersOpensNoSheetAndTheEntryIsOffWhileEditing() {
        val detail = openDetail()
        original(detail).playerView!!.bookmarkButton.performClick()
        idle()
        assertNull(detail.supportFragmentManager.findFragmentByTag("marker_sheet"))
        // Entering edit mode must disable the entry, and cancel must restore it.
        detail.binding.editButton.performClick()
        idle()
        assertFalse(original(detail).playerView!!.bookmarkButton.isEnabled)
        detail.binding.cancelButton.performClick()
        idle()
        assertTrue(original(detail).playerView!!.bookmarkButton.isEnabled)
    }

    private fun drag(v: View, fromY: Float, toY: Float) {
        val t = SystemClock.uptimeMillis()
        // Every event reuses one timestamp and x stays at 500 px, so only y changes.
        fun send(action: Int, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 500f, y, 0))
        send(MotionEvent.ACTION_DOWN, fromY)
        // Sends four evenly spaced moves; from 100 to 0 they land at y = 75, 50, 25 and 0.
        for (i in 1..4) send(MotionEvent.ACTION_MOVE, fromY + (toY - fromY) * i / 4)
        send(MotionEvent.ACTION_UP, toY)
        idle(400)
    }

    @Test
    fun aLockedSheetDraggedUpShowsTheWholeListAgainAndDraggedDownGoes() {
        val detail = openDetail(5_000L to "one", 20_000L to "two")
        val sheet = openSheet(detail)
        row(sheet, 0).locateButton.performClick()
        layout(detail.window.decorView)
        idle()
        // Drags up 100 px from the locked position, which must unlock and expand the sheet.
        drag(sheet.sheetView!!, 100f, 0f)
        assertFalse(sheet.lockedMode)
        assertTrue(sheet.isExpanded)
        assertTrue(sheet.layoutManager!!.scrollEnabled)
        assertEquals(View.VISIBLE, sheet.scrimView!!.visibility)
        assertEquals(0f, sheet.sheetView!!.translationY)
        assertEquals(1f, row(sheet, 0).locateButton.alpha)

        row(sheet, 1).locateButton.performClick()
        layout(detail.window.decorView)
        idle()
        // A tap where the slid sheet is drawn reaches it.
        val v = sheet.sheetView!!
        val t = SystemClock.uptimeMillis()
        // Aims 10 px below where the slid sheet's top is drawn (top plus translationY); a true
        // return means the interceptor consumed the down event at that spot.
        assertTrue(sheet.dragInterceptor!!.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.left + v.width / 2f, v.top + v.translationY + 10f, 0)))
        // Dragging down 100 px from the locked position must remove the sheet.
        drag(sheet.sheetView!!, 0f, 100f)
        assertNull(detail.supportFragmentManager.findFragmentByTag("marker_sheet"))
    }

    @Test
    fun theCloseButtonAndLeavingTheOriginalTabDismissTheSheet() {
        val detail = openDetail(5_000L to "one")
        // The header is the sheet's first child, and its second child is the close control.
        val header = (openSheet(detail).sheetView!!.getChildAt(0) as android.view.ViewGroup)
        (header.getChildAt(1) as TextView).performClick()
        idle(400)
        assertNull(detail.supportFragmentManager.findFragmentByTag("marker_sheet"))
        openSheet(detail)
        // Selecting tab index 2 leaves the original tab, which is f0.
        detail.binding.detailTabs.getTabAt(2)!!.select()
        idle(400)
        assertNull(detail.supportFragmentManager.findFragmentByTag("marker_sheet"))
    }
}
