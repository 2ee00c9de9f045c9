/*
 * Drives the History tab through the full main activity under Robolectric, with records seeded
 * through ShadowHistoryManager before each test. Each test opens the tab with openHistoryTab,
 * finds a row's view holder with rowOf, and clicks the row menu, a confirm dialog, the feedback
 * sheet or the detail dialog. It then checks both the list fragment's items and what
 * HistoryManager.query returns. Clicks only take effect once the main looper is idled, and work
 * that finishes off the main thread is awaited with waitFor. clearStore runs before every test, so
 * records never carry over between tests.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.ui.lists.DateHeaderViewHolder
import app.ui.lists.DictationRecord
import app.ui.lists.HeaderItem
import app.ui.lists.HistoryEntryViewHolder
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryDetailDialogFragment.EditState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowHistoryManager

/** The History tab's rows as the main screen hosts them: the row menu and the detail dialog. */
@RunWith(RobolectricTestRunner::class)
class HistoryRowActionsTest {
    /**
     * Read once per test instance; records are stamped as offsets from it, so now - 60_000 sorts
     * as older than now - 1_000.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun clearStore() = ShadowHistoryManager.reset()

    /**
     * Fragment transactions, dialog shows and posted callbacks only run when the paused main
     * looper is idled.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun openHistoryTab(): InputMethodHistoryFragment {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the agreement flag is stored before setup() runs the
        // activity's onCreate.
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        activity.tabHistory.performClick()
        idle()
        // single() fails the test unless exactly one InputMethodHistoryFragment sits among the
        // history fragment's children.
        val list = activity.historyFragment.childFragmentManager.fragments.filterIsInstance<InputMethodHistoryFragment>().single()
        // The list loads asynchronously, so poll until loading ends and items exist; a timeout is
        // not reported here and shows up as a later failure.
        waitFor { !list.loading && list.items.isNotEmpty() }
        return list
    }

    private fun rowOf(list: InputMethodHistoryFragment, text: String): HistoryEntryViewHolder {
        val rv = list.binding!!.recyclerView
        // The RecyclerView creates view holders only after measure and layout, and an exact
        // 1080×2200 size leaves room for every row of these short lists.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2200)
        // Adapter positions run one ahead of visibleItems indices: the older day's header at index
        // 3 is adapter position 4 in the folding test, hence index + 1. If the text is absent,
        // indexOfFirst gives -1, position 0 is asked for, and the cast fails.
        val index = list.visibleItems.indexOfFirst { it is DictationRecord && it.content == text }
        return rv.findViewHolderForAdapterPosition(index + 1) as HistoryEntryViewHolder
    }

    private fun tapMenuEntry(label: String) {
        // latestPopupWindow is the last PopupWindow shown; its content is a ViewGroup of TextView
        // entries, and single() fails if the label is missing or repeated.
        val popup = shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow
        val menu = popup.contentView as ViewGroup
        (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.single { it.text == label }.performClick()
        idle()
    }

    private fun waitFor(done: () -> Boolean) {
        // Polls every 5 ms for up to five seconds, idling the looper each round so results posted
        // back from background work can land; it returns quietly at the deadline.
        val deadline = System.currentTimeMillis() + 5_000
        while (!done() && System.currentTimeMillis() < deadline) { Thread.sleep(5); idle() }
    }

    /**
     * Maps up to 100 records from offset 0 by their text; two records with the same text would
     * keep only the last.
     */
    private fun stored() = HistoryManager.query(100, 0).associate { it.text to it }

    @Test
    fun rowMenuLikesAndDeletesAfterConfirmation() {
        ShadowHistoryManager.addRecord("Buy oat milk on the way home", now - 60_000)
        ShadowHistoryManager.addRecord("Meeting moved to Thursday at ten", now - 1_000)
        val list = openHistoryTab()

        rowOf(list, "Meeting moved to Thursday at ten").binding.menuButton.performClick()
        tapMenuEntry("Like")
        // Like is expected to set ratings to 1; the write lands asynchronously, hence the wait
        // before the assertion.
        waitFor { stored()["Meeting moved to Thursday at ten"]!!.ratings == 1 }
        assertEquals(1, stored()["Meeting moved to Thursday at ten"]!!.ratings)

        rowOf(list, "Buy oat milk on the way home").binding.menuButton.performClick()
        tapMenuEntry("Delete")
        // Delete removes nothing by itself; it shows a dialog tagged confirm_delete_record in the
        // list's parent fragment manager, and only its confirm button removes the record.
        val confirm = list.parentFragmentManager.findFragmentByTag("confirm_delete_record") as DialogFragment
        confirm.requireView().findViewById<Button>(R.id.confirm_btn).performClick()
        idle()
        // The deletion must show in both places: the store and the list fragment's own items.
        assertEquals(setOf("Meeting moved to Thursday at ten"), stored().keys)
        assertEquals(listOf("Meeting moved to Thursday at ten"), list.items.filterIsInstance<DictationRecord>().map { it.content })
    }

    @Test
    fun rowMenuDownloadsTheRecordingToDownloadsAndOffersNoDownloadWithoutOne() {
        val app = RuntimeEnvironment.getApplication()
        // Four known bytes are written so the saved download can be compared byte for byte.
        val audio = java.io.File(app.filesDir, "rec.wav").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        ShadowHistoryManager.addRecord("No recording kept", now - 2_000)
        // Only the newer record gets an audioPath, so the older row's menu must not offer Download
        // audio.
        ShadowHistoryManager.addRecord("Meeting moved to Thursday at ten", now - 1_000).audioPath = audio.path
        val list = openHistoryTab()

        rowOf(list, "No recording kept").binding.menuButton.performClick()
        val menu = shadowOf(app).latestPopupWindow.contentView as ViewGroup
        assertTrue((0 until menu.childCount).none { (menu.getChildAt(it) as TextView).text == "Download audio" })
        // Dismissing this menu makes the next row's menu the latest popup window.
        shadowOf(app).latestPopupWindow.dismiss()

        rowOf(list, "Meeting moved to Thursday at ten").binding.menuButton.performClick()
        tapMenuEntry("Download audio")
        // Reads the first child of ToastUtils.currentView as the toast's text, or null while no
        // toast is shown.
        fun toast() = ToastUtils.currentView?.let { (it.getChildAt(0) as TextView).text.toString() }
        waitFor { toast() == "Saved to Downloads" }
        assertEquals("Saved to Downloads", toast())
        // The Downloads collection must hold a file named voice_ with eight digits, an underscore,
        // six digits and .ogg, holding exactly the source bytes.
        app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertTrue(it.getString(it.getColumnIndexOrThrow(MediaStore.Downloads.DISPLAY_NAME)).matches(Regex("voice_\\d{8}_\\d{6}\\.ogg")))
            val uri = android.content.ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it.getLong(it.getColumnIndexOrThrow("_id")))
            assertTrue(app.contentResolver.openInputStream(uri)!!.use { s -> s.readBytes() }.contentEquals(byteArrayOf(1, 2, 3, 4)))
        }
    }

    @Test
    fun rowFeedbackNeedsATagOrTextThenReportsThemOnTheRecord() {
        // Feedback is stored under the record's sessionId, so it is kept for the lookup below.
        val sid = ShadowHistoryManager.addRecord("Meeting moved to Thursday at ten", now - 1_000).sessionId
        val list = openHistoryTab()
        rowOf(list, "Meeting moved to Thursday at ten").binding.menuButton.performClick()
        tapMenuEntry("Feedback")
        val sheet = list.parentFragmentManager.findFragmentByTag("feedback_sheet") as FeedbackBottomSheetFragment
        val view = sheet.requireView()
        val submit = view.findViewById<TextView>(R.id.submit_button)
        assertEquals("Meeting moved to Thursday at ten", view.findViewById<TextView>(R.id.quote_view).text.toString())
        assertFalse(submit.isEnabled)
        view.findViewById<EditText>(R.id.feedback_comment_input).setText("   ")
        // A comment of only spaces still leaves submit disabled, the same as no text at all.
        assertFalse(submit.isEnabled)

        val tags = view.findViewById<ViewGroup>(R.id.feedback_reason_container)
        // Reason tags sit in rows nested inside the container, so both levels are flattened to
        // find the Noise tag.
        val noise = (0 until tags.childCount).flatMap { r -> (tags.getChildAt(r) as ViewGroup).let { row -> (0 until row.childCount).map { row.getChildAt(it) as TextView } } }
            .single { it.text == "Noise" }
        noise.performClick()
        assertTrue(submit.isEnabled)
        view.findViewById<EditText>(R.id.feedback_comment_input).setText("Too loud in the room")
        submit.performClick()
        waitFor { ShadowHistoryManager.feedback.containsKey(sid) && !sheet.isAdded }
        // The Noise tag is reported as noise_issue, followed by the comment text, and the sheet
        // dismisses itself after submitting.
        assertEquals(listOf("noise_issue", "Too loud in the room"), ShadowHistoryManager.feedback[sid]!!.toList())
        assertFalse(sheet.isAdded)
    }

    @Test
    fun recordsGroupUnderDayHeadersAndAHeaderTapFoldsItsDay() {
        // 3 × 86_400_000 ms is three days back, which puts this record under a separate day
        // header.
        ShadowHistoryManager.addRecord("Older note", now - 3 * 86_400_000L)
        ShadowHistoryManager.addRecord("Second today", now - 2_000)
        ShadowHistoryManager.addRecord("First today", now - 1_000)
        val list = openHistoryTab()
        // Headers render as # plus their collapsed flag, so one list shows both the grouping and
        // the fold state.
        fun shown() = list.visibleItems.map { if (it is DictationRecord) it.content else "#" + (it as HeaderItem).collapsed }
        // Today's header comes first, and within a day the newer record comes first.
        assertEquals(listOf("#false", "First today", "Second today", "#false", "Older note"), shown())

        // Called only for its measure and layout, so the header's view holder exists; its result
        // is ignored.
        rowOf(list, "First today")
        val older = list.binding!!.recyclerView.findViewHolderForAdapterPosition(4) as DateHeaderViewHolder
        older.binding.toggleGroup.performClick()
        assertEquals(listOf("#false", "First today", "Second today", "#true"), shown())
        // Folding changes only visibleItems; items still holds all five entries, two headers and
        // three records.
        assertEquals(5, list.items.size)
        // Lays out again after the fold changed the adapter, so position 4 is bound before it is
        // tapped again to unfold.
        rowOf(list, "First today")
        (list.binding!!.recyclerView.findViewHolderForAdapterPosition(4) as DateHeaderViewHolder).binding.toggleGroup.performClick()
        assertEquals(listOf("#false", "First today", "Second today", "#false", "Older note"), shown())
    }

    @Test
    fun detailDialogEditsAndSavesTheRecord() {
        ShadowHistoryManager.addRecord("Meeting moved to Thursday at ten", now - 1_000)
        val list = openHistoryTab()
        // Tapping the row container opens the dialog tagged history_detail, which starts in
        // VIEW_UNEDITED.
        rowOf(list, "Meeting moved to Thursday at ten").binding.rowContainer.performClick()
        idle()
        val dialog = list.parentFragmentManager.findFragmentByTag("history_detail") as HistoryDetailDialogFragment
        assertEquals(EditState.VIEW_UNEDITED, dialog.editState)

        dialog.binding.historyDetailMore.performClick()
        tapMenuEntry("Edit")
        assertEquals(EditState.EDITING, dialog.editState)
        // Blank text is refused and the editor stays open.
        dialog.binding.editText.setText("   ")
        dialog.binding.saveButton.performClick()
        assertEquals(EditState.EDITING, dialog.editState)
        // Unchanged text counts as a cancel.
        dialog.binding.editText.setText("Meeting moved to Thursday at ten")
        dialog.binding.saveButton.performClick()
        assertEquals(EditState.VIEW_UNEDITED, dialog.editState)

        // toggleEditMode re-enters editing directly, without going through the More menu.
        dialog.toggleEditMode()
        dialog.binding.editText.setText("Meeting moved to Friday at ten")
        dialog.binding.saveButton.performClick()
        assertEquals(EditState.JUST_EDITED, dialog.editState)
        // A changed save leaves the dialog in JUST_EDITED and marks the record with itemStatus 1;
        // the list refresh is asynchronous, so the test waits for it.
        waitFor { list.items.any { it is DictationRecord && it.itemStatus == 1 } }
        val record = stored()["Meeting moved to Friday at ten"]!!
        assertEquals(1, record.itemStatus)
        assertTrue(list.items.any { it is DictationRecord && it.content == "Meeting moved to Friday at ten" })
    }
}
