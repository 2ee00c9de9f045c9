package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.ui.fragments.ConfirmDialogFragment
import android.widget.FrameLayout
import androidx.fragment.app.FragmentActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import com.velriria.funaudio.cosyvoice.selretra.SelreTraPlayer
import java.time.Duration
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import shadows.ShadowSelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.RecordSession
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.selretra.SelreTraServiceCallback
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity

@RunWith(RobolectricTestRunner::class)
class SelreTraHistoryFragmentTest {
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Each test starts with an empty memo store. */
    @Before
    fun emptyStore() = ShadowSelreTraEngine.reset()

    /**
     * Adds n records with ids "s<sourceType>-<i>"; for example, store(2, 1) gives s1-0 and s1-1,
     * and the uploads in these tests use sourceType 2.
     */
    private fun store(n: Int, sourceType: Int) = repeat(n) { i ->
        val r = ShadowSelreTraEngine.Record()
        r.id = "s$sourceType-$i"
        r.title = "Memo $i"
        // Each index is a minute newer; for example, i = 3 gives 1_700_000_180_000, so the highest
        // index sorts first in a newest-first list.
        r.createdAtMs = 1_700_000_000_000L + i * 60_000L
        r.durationSeconds = 65
        r.sourceType = sourceType
        ShadowSelreTraEngine.records[r.id] = r
    }

    /** Hosts the History tab as the main screen does and shows its Memos tab. */
    private fun openMemoTab(): SelreTraHistoryFragment {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val container = FrameLayout(activity).apply { id = View.generateViewId() }
        activity.setContentView(container)
        val history = HistoryFragment()
        // commitNow attaches the History fragment synchronously, so its tab switch below finds a
        // view.
        activity.supportFragmentManager.beginTransaction().add(container.id, history).commitNow()
        idle()
        history.showSuijiTab()
        idle()
        // single() fails the test if the memo tab is absent or present twice.
        return history.childFragmentManager.fragments.filterIsInstance<SelreTraHistoryFragment>().single()
    }

    /**
     * A fixed 1080 by 2200 px pass is needed because RecyclerView binds holders only after layout.
     */
    private fun layout(rv: View) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2200, View.MeasureSpec.EXACTLY))
        rv.layout(0, 0, 1080, 2200)
    }

    /** Opens the first memo row's detail as the list does. */
    private fun openDetail(memos: SelreTraHistoryFragment = openMemoTab()): SelreTraDetailActivity {
        // binding is null without a view, so the !! asserts that the memo tab is showing.
        val rv = memos.binding!!.recyclerView
        layout(rv)
        // headerCount skips the list's header rows, so this position is the newest memo.
        rv.findViewHolderForAdapterPosition(memos.adapter.headerCount)!!.itemView.performClick()
        val intent = shadowOf(memos.requireActivity()).nextStartedActivity
        // Ties openDetail to a store whose newest memo is s1-0, as with store(1, 1).
        assertEquals("s1-0", intent.getStringExtra(SelreTraDetailActivity.EXTRA_RECORD_ID))
        // setup and the idle that follows let the detail's initial load post its results before
        // the caller inspects it.
        val detail = Robolectric.buildActivity(SelreTraDetailActivity::class.java, intent).setup().get()
        idle()
        return detail
    }

    /** The original tab's rows, laid out as the screen shows them. */
    private fun rows(detail: SelreTraDetailActivity): List<ParagraphViewHolder> {
        // The cast fails if the original tab is not created, and the holder cast fails on any row
        // that is not a paragraph.
        val rv = (detail.supportFragmentManager.findFragmentByTag("f0") as SelreTraOriginalFragment).recyclerView!!
        layout(rv)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it) as ParagraphViewHolder }
    }

    /** The original tab's player bar. */
    private fun bar(detail: SelreTraDetailActivity) = (detail.supportFragmentManager.findFragmentByTag("f0") as SelreTraOriginalFragment).playerView!!

    private fun texts(detail: SelreTraDetailActivity) = rows(detail).map { it.editor.text.toString() }

    /** A memo of two paragraphs, its detail opened on the original tab. */
    private fun openOriginal(): SelreTraDetailActivity {
        store(1, 1)
        // Two paragraphs are appended after store, so the transcript has exactly two rows.
        ShadowSelreTraEngine.records["s1-0"]!!.paragraphs.addAll(listOf("first words", "second words"))
        val detail = openDetail()
        // Selects the original tab explicitly rather than relying on the tab the detail opens on.
        detail.binding.detailTabs.getTabAt(0)!!.select()
        idle()
        return detail
    }

    private fun click(v: View) {
        v.performClick()
        idle()
    }

    private fun confirm(detail: SelreTraDetailActivity, tag: String) {
        // The cast fails the test if no confirm dialog with that tag is showing.
        val dialog = detail.supportFragmentManager.findFragmentByTag(tag) as ConfirmDialogFragment
        dialog.binding!!.confirmBtn.performClick()
        idle()
    }

    @Test
    fun aLockedSummaryStaysLockedUntilTheMembershipUnlocksIt() {
        store(1, 1)
        ShadowSelreTraEngine.records["s1-0"]!!.summary = "## Memo 0"
        val detail = openDetail()
        // Unpaid: the summary tab shows the unlock mask, the transcript tab does not.
        assertEquals(View.VISIBLE, detail.binding.unlockMask.visibility)
        assertEquals(View.GONE, detail.binding.summaryContainer.visibility)
        // Locked, the summary cannot be edited either.
        assertEquals(View.GONE, detail.binding.editButton.visibility)
        // Tab 0 is the transcript, which shows no mask; the test returns to tab 1 so the unlock
        // runs from the summary.
        detail.binding.detailTabs.getTabAt(0)!!.select()
        assertEquals(View.GONE, detail.binding.unlockMask.visibility)
        detail.binding.detailTabs.getTabAt(1)!!.select()
        detail.binding.unlockButton.performClick()
        idle()
        confirm(detail, "equity_unlock_dialog")
        // No quota: the unlock is refused and the mask stays.
        assertFalse(ShadowSelreTraEngine.records["s1-0"]!!.summaryUnlocked)
        assertEquals(View.VISIBLE, detail.binding.unlockMask.visibility)
        // One unlock in the quota lets the same button and confirm succeed.
        ShadowSelreTraEngine.summaryUnlockQuota = 1
        detail.binding.unlockButton.performClick()
        idle()
        confirm(detail, "equity_unlock_dialog")
        assertEquals(View.GONE, detail.binding.unlockMask.visibility)
        assertEquals(View.VISIBLE, detail.binding.summaryContainer.visibility)
        assertEquals(View.VISIBLE, detail.binding.editButton.visibility)
    }

    /** An unlocked memo's detail, on its summary tab. */
    private fun openSummary(): Pair<SelreTraDetailActivity, SelreTraSummaryFragment> {
        store(1, 1)
        val r = ShadowSelreTraEngine.records["s1-0"]!!
        // The markdown has a level-2 heading and one bullet; shown renders it as "Memo 0 call the
        // bank".
        r.summary = "## Memo 0\n\n- call the bank"
        r.summaryUnlocked = true
        val detail = openDetail()
        // The pair's second item is the summary fragment, tag "f1", whose views the summary tests
        // read.
        return detail to detail.supportFragmentManager.findFragmentByTag("f1") as SelreTraSummaryFragment
    }

    /**
     * Collapses whitespace runs to single spaces and trims, so rendered markdown compares as one
     * line; for example, "Memo 0\n\ncall the bank" becomes "Memo 0 call the bank".
     */
    private fun shown(summary: SelreTraSummaryFragment) = summary.contentText!!.text.toString().replace(Regex("\\s+"), " ").trim()

    @Test
    fun theSummaryAndTodoTabsShowTheLoadingSkeletonUntilTheDetailLoads() {
        store(1, 1)
        val memos = openMemoTab()
        // The record is not in the store when its detail opens, so the detail does not load yet.
        val r = ShadowSelreTraEngine.records.remove("s1-0")!!
        r.summary = "## Memo 0"
        r.todos += ShadowSelreTraEngine.Todo("s1-0-todo-0", "call the bank", r.createdAtMs)
        r.summaryUnlocked = true
        val detail = openDetail(memos)
        val summary = detail.supportFragmentManager.findFragmentByTag("f1") as SelreTraSummaryFragment
        val todos = detail.supportFragmentManager.findFragmentByTag("f2") as SelreTraTodoFragment
        assertEquals(View.VISIBLE, summary.progressView!!.visibility)
        assertEquals(View.GONE, summary.contentText!!.visibility)
        assertEquals(View.VISIBLE, todos.loadingView!!.visibility)
        assertEquals(View.GONE, todos.todoList!!.visibility)
        // Putting the record back and calling loadDetail is what ends the skeletons checked above.
        ShadowSelreTraEngine.records["s1-0"] = r
        detail.loadDetail()
        idle()
        assertEquals(View.GONE, summary.progressView!!.visibility)
        assertEquals("Memo 0", shown(summary))
        assertEquals(View.GONE, todos.loadingView!!.visibility)
        assertEquals(listOf("call the bank"), todoRows(detail).map { it.editText.text.toString() })
    }

    @Test
    fun theSummaryTabEditsItsMarkdownAndSavesIt() {
        val (detail, summary) = openSummary()
        click(detail.binding.editButton)
        // searchInput holds the raw markdown while the summary is edited.
        val editor = summary.searchInput!!
        assertEquals("## Memo 0\n\n- call the bank", editor.text.toString())
        editor.setText("## Memo 0\n\n- call the bank\n- book a room")
        click(detail.binding.saveButton)
        // The save reaches the store through the engine first; the rendered text updates
        // afterwards, so each is awaited in turn.
        await { ShadowSelreTraEngine.records["s1-0"]!!.summary.endsWith("book a room") }
        await { shown(summary) == "Memo 0 call the bank book a room" }
        assertEquals(View.GONE, editor.visibility)
    }

    @Test
    fun aCancelledSummaryEditIsDropped() {
        val (detail, summary) = openSummary()
        click(detail.binding.editButton)
        summary.searchInput!!.setText("changed")
        // Cancel leaves the stored markdown as it was and renders the original text again.
        click(detail.binding.cancelButton)
        assertEquals("## Memo 0\n\n- call the bank", ShadowSelreTraEngine.records["s1-0"]!!.summary)
        assertEquals("Memo 0 call the bank", shown(summary))
        assertEquals(View.VISIBLE, detail.binding.editButton.visibility)
    }

    @Test
    fun theSummarysLikeAndDislikeAreReportedToTheEngine() {
        val (_, summary) = openSummary()
        val r = ShadowSelreTraEngine.records["s1-0"]!!
        // On the summary, prevButton is the like control and nextButton the dislike; feedbackState
        // 1 is a like, -1 a dislike and 0 neither.
        click(summary.prevButton!!)
        await { r.liked && r.feedbackState == 1 }
        // A like hides the dislike; a second tap takes the like back.
        assertEquals(View.GONE, summary.nextButton!!.visibility)
        click(summary.prevButton!!)
        await { !r.liked && r.feedbackState == 0 }
        click(summary.nextButton!!)
        await { r.feedbackState == -1 }
        assertEquals(View.GONE, summary.prevButton!!.visibility)
        // moreButton copies the raw markdown, marks included, to the system clipboard.
        click(summary.moreButton!!)
        val clip = detail(summary).getSystemService(android.content.ClipboardManager::class.java).primaryClip!!
        assertEquals("## Memo 0\n\n- call the bank", clip.getItemAt(0).text.toString())
    }

    private fun detail(summary: SelreTraSummaryFragment) = summary.requireActivity()

    @Test
    fun theSummaryIsSearchedInItsRenderedText() {
        val (detail, summary) = openSummary()
        // A second bullet gives "call" two hits once loadDetail renders the new markdown.
        ShadowSelreTraEngine.records["s1-0"]!!.summary = "## Memo 0\n\n- call the bank\n- call mom"
        detail.loadDetail()
        idle()
        click(detail.binding.searchButton)
        // The search bar hides the summary's action row.
        assertEquals(View.GONE, summary.navLayout!!.visibility)
        // The query is upper case, so matching ignores case.
        detail.binding.searchInput.setText("CALL")
        idle()
        // The counter reads current/total.
        assertEquals("1/2", detail.binding.searchCount.text.toString())
        // Lists each ForegroundColorSpan's text with its start offset; that span marks a hit in
        // the rendered summary.
        fun current() = (summary.contentText!!.text as android.text.Spanned).let { t ->
            t.getSpans(0, t.length, android.text.style.ForegroundColorSpan::class.java).map { t.subSequence(t.getSpanStart(it), t.getSpanEnd(it)).toString() to t.getSpanStart(it) }
        }
        // Two nexts from the first hit stop at 2/2, and two previous steps return to 1/2, so
        // neither direction wraps.
        click(detail.binding.searchNext)
        click(detail.binding.searchNext)
        assertEquals("2/2", detail.binding.searchCount.text.toString())
        click(detail.binding.searchPrevious)
        click(detail.binding.searchPrevious)
        assertEquals("1/2", detail.binding.searchCount.text.toString())
        assertEquals(2, current().count { it.first == "call" })
        click(detail.binding.searchCancelView)
        // Cancel removes every hit span and brings the action row back.
        assertEquals(0, current().count { it.first == "call" })
        assertEquals(View.VISIBLE, summary.navLayout!!.visibility)
    }

    @Test
    fun theSummarySearchScrollsAHitBelowTheFoldIntoView() {
        val (detail, summary) = openSummary()
        // 80 paragraphs and a last "find me" put the hit well below a 2200 px screen.
        ShadowSelreTraEngine.records["s1-0"]!!.summary = (1..80).joinToString("\n\n") { "line $it" } + "\n\nfind me"
        detail.loadDetail()
        idle()
        // The whole window is laid out so the ScrollView and text have real sizes and positions.
        layout(detail.window.decorView)
        click(detail.binding.searchButton)
        detail.binding.searchInput.setText("find")
        idle()
        val scroll = summary.scrollView!!
        // The scroll is animated: a second later the next frame takes its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // computeScroll applies the scroller's current position to scrollY.
        scroll.computeScroll()
        val text = summary.contentText!!
        // The bottom of the line holding "find", in the ScrollView's content coordinates; the
        // assertion requires it to lie within the visible window from scrollY to scrollY + height.
        val hitBottom = text.top + text.layout.getLineBottom(text.layout.getLineForOffset(text.text.indexOf("find")))
        assertTrue(scroll.scrollY > 0 && hitBottom <= scroll.scrollY + scroll.height)
    }

    @Test
    fun theOriginalTabEditsAParagraphAndSavesIt() {
        val detail = openOriginal()
        assertEquals(listOf("first words", "second words"), texts(detail))
        click(detail.binding.editButton)
        val second = rows(detail)[1].editor
        // replace edits the existing Editable of the bound editor, the way typing would.
        second.text.replace(0, second.length(), "edited words")
        click(detail.binding.saveButton)
        // The save is checked without await, so it has reached the store by the time the click's
        // idle returns.
        assertEquals(listOf("first words", "edited words"), ShadowSelreTraEngine.records["s1-0"]!!.paragraphs)
        assertEquals(listOf("first words", "edited words"), texts(detail))
        assertEquals(View.VISIBLE, detail.binding.editButton.visibility)
    }

    @Test
    fun aCancelledEditIsDroppedAndAnEmptiedParagraphIsSavedEmpty() {
        val detail = openOriginal()
        click(detail.binding.editButton)
        // setText on the first editor during edit mode, then Cancel: neither the store nor the
        // rows change.
        rows(detail)[0].editor.setText("changed")
        click(detail.binding.cancelButton)
        assertEquals(listOf("first words", "second words"), ShadowSelreTraEngine.records["s1-0"]!!.paragraphs)
        assertEquals(listOf("first words", "second words"), texts(detail))
        click(detail.binding.editButton)
        rows(detail)[0].editor.setText("")
        click(detail.binding.saveButton)
        // An emptied paragraph is stored as "" and not removed, so the paragraph count stays at
        // two.
        assertEquals(listOf("", "second words"), ShadowSelreTraEngine.records["s1-0"]!!.paragraphs)
    }

    @Test
    fun backLeavesEditModeWithoutSavingThenClosesTheDetail() {
        val detail = openOriginal()
        click(detail.binding.editButton)
        rows(detail)[0].editor.setText("changed")
        // The first Back only leaves edit mode, dropping the unsaved text.
        detail.onBackPressedDispatcher.onBackPressed()
        idle()
        assertFalse(detail.isEditing || detail.isFinishing)
        assertEquals(listOf("first words", "second words"), texts(detail))
        // A second Back finishes the detail and returns the record id under result_viewed_id.
        detail.onBackPressedDispatcher.onBackPressed()
        assertTrue(detail.isFinishing)
        assertEquals("s1-0", shadowOf(detail).resultIntent.getStringExtra("result_viewed_id"))
    }

    @Test
    fun theDetailsMoreMenuSavesTheTranscriptAsTextAndDeletesTheRecord() {
        store(1, 1)
        ShadowSelreTraEngine.records["s1-0"]!!.paragraphs += listOf("we should call the bank", "lunch was fine")
        val memos = openMemoTab()
        val detail = openDetail(memos)
        val app = detail.application
        // Each call taps More again and picks the single row of that title from the newest popup.
        fun menuRow(title: String): View {
            detail.binding.moreButton.performClick()
            val menu = shadowOf(app).latestPopupWindow.contentView as ViewGroup
            return (0 until menu.childCount).map { menu.getChildAt(it) as TextView }.single { it.text == title }
        }
        menuRow("Save as text").performClick()
        val chooser = shadowOf(detail).nextStartedActivity
        // The chooser wraps the send intent in EXTRA_INTENT, and its EXTRA_STREAM Uri is read back
        // through the content resolver.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Paragraphs are joined with one newline each.
        assertEquals("we should call the bank\nlunch was fine", app.contentResolver.openInputStream(uri)!!.reader().readText())
        menuRow("Delete").performClick()
        idle()
        confirm(detail, "delete_confirm")
        // The delete runs on the IO dispatcher: its answer comes back to the main thread a moment later.
        repeat(200) { if (!detail.isFinishing) { Thread.sleep(10); idle() } }
        assertFalse(ShadowSelreTraEngine.records.containsKey("s1-0"))
        assertTrue(detail.isFinishing)
        assertEquals("s1-0", shadowOf(detail).resultIntent.getStringExtra("result_deleted_id"))
        // The list drops the deleted record when the detail hands its result back.
        shadowOf(memos.requireActivity()).receiveResult(detail.intent, android.app.Activity.RESULT_OK, shadowOf(detail).resultIntent)
        idle()
        assertEquals(0, memos.adapter.records.size)
    }

    /** The titles of the detail's More menu. */
    private fun moreMenu(detail: SelreTraDetailActivity): List<TextView> {
        // Tapping More opens a popup whose rows are the TextViews read below.
        click(detail.binding.moreButton)
        val menu = shadowOf(detail.application).latestPopupWindow.contentView as ViewGroup
        return (0 until menu.childCount).map { menu.getChildAt(it) as TextView }
    }

    /** More, Replace, the find and replace-with fields filled, and the dialog's Replace. */
    private fun replace(detail: SelreTraDetailActivity, find: String, with: String) {
        moreMenu(detail).single { it.text == "Replace" }.performClick()
        // The dialog's custom view wraps a group whose first child is the find field and whose
        // second is the replace field.
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        val fields = dialog.findViewById<ViewGroup>(androidx.appcompat.R.id.custom)!!.getChildAt(0) as ViewGroup
        (fields.getChildAt(0) as TextView).text = find
        (fields.getChildAt(1) as TextView).text = with
        // The positive button applies the replacement.
        click(dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE))
    }

    @Test
    fun theMoreMenusReplaceChangesEveryOccurrenceInTheTranscriptForSaveToKeep() {
        val detail = openOriginal()
        // The replace shows at once in the rows; the following Save is what writes it to the
        // store.
        replace(detail, "words", "notes")
        assertEquals(listOf("first notes", "second notes"), texts(detail))
        click(detail.binding.saveButton)
        assertEquals(listOf("first notes", "second notes"), ShadowSelreTraEngine.records["s1-0"]!!.paragraphs)
    }

    @Test
    fun replaceEditsTheSummarysMarkdownSaysWhenNothingMatchesAndIsNotOnTheTodoTab() {
        val (detail, summary) = openSummary()
        // With no match, a toast says so and edit mode is not entered.
        replace(detail, "zebra", "horse")
        assertFalse(detail.isEditing)
        assertEquals("No matches found", (com.velriria.funaudio.cosyvoice.tools.ToastUtils.currentView!!.getChildAt(0) as TextView).text.toString())
        replace(detail, "bank", "post office")
        // A match puts the summary into edit mode with the replaced markdown in its editor, and
        // Save stores it.
        assertEquals("## Memo 0\n\n- call the post office", summary.searchInput!!.text.toString())
        click(detail.binding.saveButton)
        await { ShadowSelreTraEngine.records["s1-0"]!!.summary == "## Memo 0\n\n- call the post office" }
        detail.binding.detailTabs.getTabAt(2)!!.select()
        assertFalse(moreMenu(detail).any { it.text == "Replace" })
    }

    @Test
    fun theDetailsPlayerPlaysSeeksAndPausesTheRecordsAudio() {
        store(1, 1)
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        ShadowSelreTraEngine.records["s1-0"]!!.audioFile = wav
        // Robolectric's MediaPlayer needs media info registered for a data source; this one
        // declares 20 000 ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), ShadowMediaPlayer.MediaInfo(20_000, 0))
        val detail = openDetail()
        val bar = bar(detail)
        assertEquals(SelreTraPlayer.State.READY, bar.player.state)
        // The bar shows the 20 000 ms as 00:20.
        assertEquals("00:20", bar.durationView.text.toString())
        bar.playButton.performClick()
        assertEquals(SelreTraPlayer.State.PLAYING, bar.player.state)
        // The bar follows the playing position every 250 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        assertEquals("00:02", bar.currentTimeView.text.toString())
        assertTrue(bar.seekBar.progress in 11..13)
        // +15 s goes to 17 s, -15 s back to 2 s.
        bar.forwardButton.performClick()
        idle()
        assertEquals("00:17", bar.currentTimeView.text.toString())
        bar.backwardButton.performClick()
        idle()
        assertEquals("00:02", bar.currentTimeView.text.toString())
        // A second tap on the play button pauses.
        bar.playButton.performClick()
        assertEquals(SelreTraPlayer.State.PAUSED, bar.player.state)
    }

    @Test
    fun thePlayersRateSheetSetsThePlaybackRate() {
        store(1, 1)
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        ShadowSelreTraEngine.records["s1-0"]!!.audioFile = wav
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), ShadowMediaPlayer.MediaInfo(20_000, 0))
        val detail = openDetail()
        detail.binding.detailTabs.getTabAt(0)!!.select()
        idle()
        val bar = bar(detail)
        assertEquals("1.0x", bar.rateButton.text.toString())
        bar.rateButton.performClick()
        idle()
        val sheet = detail.supportFragmentManager.findFragmentByTag("rate_picker") as SelreTraRatePickerSheetFragment
        // Six rates in order, so rows[3] is 1.5x.
        assertEquals(listOf("0.75x", "1.0x", "1.25x", "1.5x", "2.0x", "3.0x"), sheet.options.map { it.optionTitle })
        assertEquals("1.0x", sheet.getCurrentValue())
        sheet.rows[3].row.performClick()
        // Half a second lets the sheet's pick reach the bar and the sheet dismiss.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        // The picked rate is the player's from now on; the sheet is gone.
        assertEquals(1.5f, bar.getCurrentRate())
        assertEquals("1.5x", bar.rateButton.text.toString())
        assertTrue(detail.supportFragmentManager.findFragmentByTag("rate_picker") == null)
        // Playback started afterwards uses the picked speed.
        bar.playButton.performClick()
        assertEquals(SelreTraPlayer.State.PLAYING, bar.player.state)
        assertEquals(1.5f, bar.player.playbackSpeed)
    }

    /** A memo of two paragraphs over 65 s of audio, its detail on the original tab. */
    private fun openPlayableOriginal(): SelreTraDetailActivity {
        store(1, 1)
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        val r = ShadowSelreTraEngine.records["s1-0"]!!
        r.audioFile = wav
        r.paragraphs += listOf("first words", "second words")
        // The 65 000 ms duration splits evenly over the two paragraphs, 0 to 32.5 s and 32.5 to 65
        // s.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), ShadowMediaPlayer.MediaInfo(65_000, 0))
        val detail = openDetail()
        detail.binding.detailTabs.getTabAt(0)!!.select()
        idle()
        return detail
    }

    @Test
    fun tappingAWordOfTheTranscriptOrItsTranslationSeeksThePlayerToIt() {
        val detail = openPlayableOriginal()
        fun tapFirstWord(text: TextView) {
            // A point just inside the left padding, halfway down the first line, hits the first
            // character, and a down then up makes a tap.
            val x = text.totalPaddingLeft + 1f
            val y = text.totalPaddingTop + text.layout.getLineBottom(0) / 2f
            for (action in intArrayOf(android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_UP)) {
                text.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0))
            }
            idle()
        }
        // The second paragraph's first word: its half of 65 s starts at 32.5 s.
        tapFirstWord(rows(detail)[1].editor)
        assertEquals("00:32", bar(detail).currentTimeView.text.toString())
        // A translated sentence seeks to the sentence's start.
        translate(detail, "English")
        // labelView holds the row's translation, and tapping its first sentence seeks to its
        // start, 00:00.
        tapFirstWord(rows(detail)[0].labelView)
        assertEquals("00:00", bar(detail).currentTimeView.text.toString())
    }

    @Test
    fun thePlayedSentenceIsBoldWhilePlayingAndFollowsASeek() {
        val detail = openPlayableOriginal()
        // For each row, the text covered by FontWeightSpans, the bold played sentence.
        fun bold() = rows(detail).map { h -> h.editor.text.let { t -> t.getSpans(0, t.length, app.selretra.view.FontWeightSpan::class.java).map { t.substring(t.getSpanStart(it), t.getSpanEnd(it)) } } }
        val bar = bar(detail)
        bar.playButton.performClick()
        // At about 2.6 s the first paragraph, 0 to 32.5 s, is the one playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        assertEquals(listOf(listOf("first words"), emptyList<String>()), bold())
        // +15 s lands in the second paragraph (from 32.5 s): the bold moves there.
        repeat(2) {
            // Two skips from about 2.6 s reach about 32.6 s, just past the second paragraph's
            // start.
            bar.forwardButton.performClick()
            idle()
        }
        assertEquals(listOf(emptyList(), listOf("second words")), bold())
    }

    @Test
    fun theOriginalTabsPlayerStopsOnAnotherTabAndPlaysOnWhenItsTabShowsAgain() {
        val detail = openPlayableOriginal()
        val bar = bar(detail)
        bar.playButton.performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2600))
        // On another tab the player goes to IDLE.
        detail.binding.detailTabs.getTabAt(1)!!.select()
        idle()
        assertEquals(SelreTraPlayer.State.IDLE, bar.player.state)
        detail.binding.detailTabs.getTabAt(0)!!.select()
        idle()
        // Back on tab 0, play resumes from the position it had, 00:02.
        assertEquals(SelreTraPlayer.State.PLAYING, bar.player.state)
        assertEquals("00:02", bar.currentTimeView.text.toString())
    }

    @Test
    fun aLongPressOnTheTranscriptOpensItsCopyMenu() {
        val detail = openOriginal()
        val editor = rows(detail)[0].editor
        val app = detail.application
        // The finger presses the second word of "first words", holds and lifts.
        fun longPress(): List<TextView> {
            // Offset 8 lies inside "words", characters 6 to 11 of "first words".
            val x = editor.totalPaddingLeft + editor.layout.getPrimaryHorizontal(8)
            val y = editor.totalPaddingTop + editor.layout.getLineBottom(0) / 2f
            host.ImeHost.longPress(editor, x, y)
            val menu = shadowOf(app).latestPopupWindow.contentView as ViewGroup
            return (0 until menu.childCount).map { menu.getChildAt(it) as TextView }
        }
        fun clip() = (app.getSystemService(android.content.ClipboardManager::class.java)).primaryClip!!.getItemAt(0).text.toString()
        val menu = longPress()
        assertEquals(listOf("Copy", "Select all", "Copy paragraph"), menu.map { it.text.toString() })
        // The long press selects the whole pressed word, 6 to 11.
        assertEquals(6 to 11, android.text.Selection.getSelectionStart(editor.text) to android.text.Selection.getSelectionEnd(editor.text))
        menu[0].performClick()
        assertEquals("words", clip())
        // A fresh long press, then "Select all" selects the whole paragraph, 0 to 11.
        longPress()[1].performClick()
        assertEquals(0 to 11, android.text.Selection.getSelectionStart(editor.text) to android.text.Selection.getSelectionEnd(editor.text))
        rows(detail)[1].editor.let { second ->
            second.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            second.performLongClick()
        }
        ((shadowOf(app).latestPopupWindow.contentView as ViewGroup).getChildAt(2) as TextView).performClick()
        idle()
        assertEquals("second words", clip())
        assertEquals("Paragraph copied", (com.velriria.funaudio.cosyvoice.tools.ToastUtils.currentView!!.getChildAt(0) as TextView).text.toString())
    }

    /** The original tab of a memo with audio, searched for [query] from the toolbar's search entry. */
    private fun searchOriginal(query: String): SelreTraDetailActivity {
        store(1, 1)
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        val r = ShadowSelreTraEngine.records["s1-0"]!!
        r.audioFile = wav
        // "Words" is capitalised so a search must ignore case to match both rows.
        r.paragraphs += listOf("first words", "second Words")
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(wav), ShadowMediaPlayer.MediaInfo(65_000, 0))
        val detail = openDetail()
        detail.binding.detailTabs.getTabAt(0)!!.select()
        idle()
        // Laying the rows out before searching lets the search highlight bound holders.
        rows(detail)
        click(detail.binding.searchButton)
        detail.binding.searchInput.setText(query)
        idle()
        return detail
    }

    /**
     * Joins the hit counter and the player's shown time, for example "1/2 00:16".
     */
    private fun searchState(detail: SelreTraDetailActivity) =
        detail.binding.searchCount.text.toString() + " " + bar(detail).currentTimeView.text

    @Test
    fun searchingTheTranscriptHighlightsEachHitAndSeeksThePlayerToIt() {
        val detail = searchOriginal("words")
        assertEquals(View.VISIBLE, detail.binding.searchBar.visibility)
        // Case is folded; the first hit is current and the player is at its word (16.25 s).
        assertEquals("1/2 00:16", searchState(detail))
        // One BackgroundColorSpan in each row's first 12 characters: one hit per paragraph.
        val spans = rows(detail).map { (it.editor.text as android.text.Spanned).getSpans(0, 12, android.text.style.BackgroundColorSpan::class.java).size }
        assertEquals(listOf(1, 1), spans)
        click(detail.binding.searchNext)
        // The second hit is the second word of the 32.5 to 65 s paragraph, 32.5 + 16.25 = 48.75 s,
        // shown as 00:48.
        assertEquals("2/2 00:48", searchState(detail))
        // Back closes the search bar and its highlights, then the detail.
        detail.onBackPressedDispatcher.onBackPressed()
        idle()
        assertEquals(View.GONE, detail.binding.searchBar.visibility)
        assertEquals(View.VISIBLE, detail.binding.toolbarRow.visibility)
        assertEquals(0, (rows(detail)[0].editor.text as android.text.Spanned).getSpans(0, 11, android.text.style.BackgroundColorSpan::class.java).size)
        assertFalse(detail.isFinishing)
    }

    @Test
    fun searchNextAndPreviousStopAtTheLastAndFirstHitWithoutWrapping() {
        val detail = searchOriginal("WORDS")
        // Previous on the first hit stays there.
        click(detail.binding.searchPrevious)
        assertEquals("1/2 00:16", searchState(detail))
        click(detail.binding.searchNext)
        click(detail.binding.searchNext)
        assertEquals("2/2 00:48", searchState(detail))
        click(detail.binding.searchPrevious)
        assertEquals("1/2 00:16", searchState(detail))
        // No hits: 0/0, next and previous do nothing; clearing the field clears the search.
        detail.binding.searchInput.setText("budget")
        idle()
        click(detail.binding.searchNext)
        assertEquals("0/0 00:16", searchState(detail))
        // The clear button empties the field and hides itself.
        click(detail.binding.clearSearchButton)
        assertEquals("", detail.binding.searchInput.text.toString())
        assertEquals(View.GONE, detail.binding.clearSearchButton.visibility)
    }

    @Test
    fun clearingAllNotesFromTheHistoryMenuDeletesEveryMemoAfterTwoConfirms() {
        store(3, 1)
        // Three memos and one upload; only the memos are to be deleted.
        store(1, 2)
        val memos = openMemoTab()
        val history = memos.requireParentFragment() as HistoryFragment
        history.binding!!.historyMenuEntry.performClick()
        val menu = shadowOf(memos.requireActivity().application).latestPopupWindow.contentView as ViewGroup
        // The History menu's first row asks to clear all notes.
        menu.getChildAt(0).performClick()
        idle()
        (memos.childFragmentManager.findFragmentByTag("request_clear_all_notes") as ConfirmDialogFragment).binding!!.confirmBtn.performClick()
        idle()
        assertEquals(3, memos.adapter.records.size)
        // The second confirm sits in the activity's fragment manager under "confirm_dialogs_2";
        // accepting it leaves only the upload s2-0.
        val last = memos.requireActivity().supportFragmentManager.findFragmentByTag("confirm_dialogs_2") as ConfirmDialogFragment
        last.binding!!.confirmBtn.performClick()
        idle()
        assertEquals(listOf("s2-0"), ShadowSelreTraEngine.records.keys.toList())
        assertEquals(0, memos.adapter.records.size)
    }

    @Test
    fun clearingAllUploadsFromTheHistoryMenuDeletesEveryUploadAfterAConfirm() {
        store(2, 1)
        store(3, 2)
        val history = openMemoTab().requireParentFragment() as HistoryFragment
        history.showCustomUploadTab()
        idle()
        val uploads = history.customUploadHistoryFragment
        // The upload tab lists only the three uploads.
        assertEquals(3, uploads.adapter.itemCount)
        history.binding!!.historyMenuEntry.performClick()
        val menu = shadowOf(uploads.requireActivity().application).latestPopupWindow.contentView as ViewGroup
        menu.getChildAt(0).performClick()
        idle()
        (uploads.childFragmentManager.findFragmentByTag("request_clear_all_uploads") as ConfirmDialogFragment).binding!!.confirmBtn.performClick()
        idle()
        // The memos stay.
        assertEquals(listOf("s1-0", "s1-1"), ShadowSelreTraEngine.records.keys.toList())
        assertEquals(0, uploads.adapter.itemCount)
    }

    @Test
    fun aTapOnTheMemoBeingRecordedReturnsToItsRecordingAndTheHeaderSwitchesTabs() {
        store(2, 1)
        // The record s1-0 is being captured, its recording page gone to the floating bar.
        SelreTraHolder.currentService = SelreTraService().apply {
            state = SelreTraService.RecordingState.RECORDING
            currentRecord = RecordSession(0).apply { recordId = "s1-0" }
        }
        try {
            val memos = openMemoTab()
            val rv = memos.binding!!.recyclerView
            layout(rv)
            // s1-0 is the older memo but sorts first while it is being recorded.
            assertEquals(listOf("s1-0", "s1-1"), memos.adapter.records.map { it.id })
            rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            val intent = shadowOf(memos.requireActivity()).nextStartedActivity
            assertEquals(NewRecordActivity::class.java.name, intent.component!!.className)
            // The tap reopens NewRecordActivity with enter_pip_immediately set to true.
            assertTrue(intent.getBooleanExtra("enter_pip_immediately", false))
            // Another memo opens its detail.
            rv.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
            assertEquals("s1-1", shadowOf(memos.requireActivity()).nextStartedActivity.getStringExtra(SelreTraDetailActivity.EXTRA_RECORD_ID))
            // The page header holds the History tabs: Voice input goes back to the dictation history.
            val history = memos.requireParentFragment() as HistoryFragment
            // memos.records holds the header's tab TextViews; "Voice input" switches History to
            // INPUT_METHOD.
            memos.records.first { it.text == "Voice input" }.performClick()
            idle()
            assertEquals(HistoryFragment.HistoryTab.INPUT_METHOD, history.currentHistoryTab)
        } finally {
            SelreTraHolder.currentService = null
        }
    }

    @Test
    fun aRecordingWhoseRecordIsNotKnownYetReloadsTheListOnceItsStateChanges() {
        store(1, 1)
        val service = SelreTraService().apply {
            state = SelreTraService.RecordingState.CONNECTING
            // A session with no recordId yet leaves the list waiting, so pendingDetail is true.
            currentRecord = RecordSession(0)
        }
        SelreTraHolder.currentService = service
        try {
            val memos = openMemoTab()
            assertTrue(memos.pendingDetail)
            // The engine creates the record; the recording's next state reloads the list with it first.
            ShadowSelreTraEngine.records["s1-9"] = ShadowSelreTraEngine.Record().apply { id = "s1-9"; title = "Live"; createdAtMs = 1_800_000_000_000L; status = 1 }
            service.currentRecord!!.recordId = "s1-9"
            // The callback holds the service by weak reference; its state change makes the list
            // reload.
            SelreTraServiceCallback(java.lang.ref.WeakReference(service)).onStateChanged(SelreTraService.RecordingState.RECORDING)
            idle()
            assertFalse(memos.pendingDetail)
            // The new record's createdAtMs is later than s1-0's, so it is listed first.
            assertEquals(listOf("s1-9", "s1-0"), memos.adapter.records.map { it.id })
        } finally {
            SelreTraHolder.currentService = null
        }
    }

    @Test
    fun memoTabPagesTheStoredMemosNewestFirstUntilTheEnd() {
        store(25, 1)
        store(3, 2)
        val memos = openMemoTab()
        // The first page holds 20 memos, newest first.
        assertEquals(20, memos.adapter.records.size)
        assertEquals("Memo 24", memos.adapter.records.first().title)
        val rv = memos.binding!!.recyclerView
        layout(rv)
        // Scrolling far past the end loads the last page of five.
        rv.scrollBy(0, 100_000)
        idle()
        // The last page ends the paging: the uploads are not memos, and no further page is asked for.
        assertEquals(25, memos.adapter.records.size)
        assertEquals("Memo 0", memos.adapter.records.last().title)
        assertFalse(memos.hasMore)
    }

    @Test
    fun aProcessingMemoIsUpdatedInPlaceWhenItsSummaryIsDone() {
        store(2, 1)
        val processing = ShadowSelreTraEngine.records["s1-1"]!!
        processing.status = 1
        processing.paragraphs += "we should call the bank"
        val memos = openMemoTab()
        assertEquals(listOf(1, 2), memos.adapter.records.map { it.status })
        // The list listens to the processing record, one engine call every 800 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800))
        // pendingRequests is keyed by the record id being listened to.
        assertEquals(setOf("s1-1"), memos.pendingRequests.keys)
        // finishProcessing completes the record in the shadow store, and the listener delivers it.
        ShadowSelreTraEngine.finishProcessing("s1-1")
        idle()
        // The row is updated where it stands, with its summary; the listener is released.
        assertEquals(listOf("s1-1", "s1-0"), memos.adapter.records.map { it.id })
        assertEquals(listOf(2, 2), memos.adapter.records.map { it.status })
        assertTrue(memos.adapter.records[0].summary.contains("we should call the bank"))
        assertTrue(memos.pendingRequests.isEmpty())
    }

    @Test
    fun atMostFiveProcessingMemosAreListenedToAtOnce() {
        store(7, 1)
        ShadowSelreTraEngine.records.values.forEach { it.status = 1 }
        val memos = openMemoTab()
        // Ten seconds is long enough for many 800 ms polls, yet only five ids are ever listened
        // to.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // The five newest, each once.
        assertEquals(setOf("s1-6", "s1-5", "s1-4", "s1-3", "s1-2"), memos.pendingRequests.keys)
        assertTrue(memos.pendingIds.isEmpty())
    }

    @Test
    fun aMemoRowOpensItsDetailWithTranscriptSummaryAndTodos() {
        store(1, 1)
        val r = ShadowSelreTraEngine.records["s1-0"]!!
        r.paragraphs += listOf("we should call the bank", "lunch was fine")
        r.summary = "## Memo 0\n\n- we should call the bank"
        r.todos += ShadowSelreTraEngine.Todo("s1-0-todo-0", "we should call the bank", r.createdAtMs)
        r.summaryUnlocked = true
        val detail = openDetail()
        val content = (detail.supportFragmentManager.findFragmentByTag("f1") as SelreTraSummaryFragment).contentText!!
        // The summary's markdown is rendered: a level-2 heading span, the marks gone.
        val summary = content.text as android.text.Spanned
        assertEquals("Memo 0 we should call the bank", summary.toString().replace(Regex("\\s+"), " ").trim())
        // The level-2 HeadingSpan covers the first six characters, "Memo 0".
        assertEquals(2, summary.getSpans(0, 6, io.noties.markwon.core.spans.HeadingSpan::class.java).single().level)
        detail.binding.detailTabs.getTabAt(0)!!.select()
        idle()
        assertEquals(listOf("we should call the bank", "lunch was fine"), texts(detail))
        // The first paragraph's row is titled "Speaker 1".
        assertEquals("Speaker 1", rows(detail)[0].titleView.text.toString())
        detail.binding.detailTabs.getTabAt(2)!!.select()
        assertEquals(listOf("we should call the bank"), todoRows(detail).map { it.editText.text.toString() })
    }

    /** The todo tab's rows, laid out as the screen shows them. */
    private fun todoRows(detail: SelreTraDetailActivity): List<MarkerViewHolder> {
        val rv = (detail.supportFragmentManager.findFragmentByTag("f2") as SelreTraTodoFragment).todoList!!
        layout(rv)
        return (0 until rv.adapter!!.itemCount).map { rv.findViewHolderForAdapterPosition(it) as MarkerViewHolder }
    }

    /** A memo with one todo, unlocked, its detail opened on the todo tab. */
    private fun openTodos(): SelreTraDetailActivity {
        store(1, 1)
        val r = ShadowSelreTraEngine.records["s1-0"]!!
        r.todos += ShadowSelreTraEngine.Todo("s1-0-todo-0", "call the bank", r.createdAtMs)
        r.summaryUnlocked = true
        val detail = openDetail()
        detail.binding.detailTabs.getTabAt(2)!!.select()
        idle()
        return detail
    }

    @Test
    fun theTodoTabsSearchFindsItsTranslationsText() {
        store(1, 1)
        val r = ShadowSelreTraEngine.records["s1-0"]!!
        r.todos += ShadowSelreTraEngine.Todo("s1-0-todo-0", "call the bank", r.createdAtMs)
        r.summaryUnlocked = true
        // A preset translation language opens the detail already translated.
        r.translationLanguage = "English"
        val detail = openDetail()
        detail.binding.detailTabs.getTabAt(2)!!.select()
        idle()
        click(detail.binding.searchButton)
        // The lower-case query matches "English" inside the translation label.
        detail.binding.searchInput.setText("english")
        idle()
        assertEquals("1/1", detail.binding.searchCount.text.toString())
        val label = todoRows(detail)[0].labelView.text as android.text.Spanned
        val hit = label.getSpans(0, label.length, android.text.style.BackgroundColorSpan::class.java).single()
        assertEquals("English", label.subSequence(label.getSpanStart(hit), label.getSpanEnd(hit)).toString())
    }

    @Test
    fun theTodoTabIsSearchedAndItsRowsLockedWhileSearching() {
        val detail = openTodos()
        click(detail.binding.searchButton)
        detail.binding.searchInput.setText("BANK")
        idle()
        assertEquals("1/1", detail.binding.searchCount.text.toString())
        val editor = todoRows(detail)[0].editText
        val hit = editor.text.getSpans(0, editor.length(), android.text.style.BackgroundColorSpan::class.java).single()
        assertEquals("bank", editor.text.subSequence(editor.text.getSpanStart(hit), editor.text.getSpanEnd(hit)).toString())
        assertFalse(editor.isEnabled)
        click(detail.binding.searchCancelView)
        assertEquals(0, todoRows(detail)[0].editText.text.getSpans(0, editor.length(), android.text.style.BackgroundColorSpan::class.java).size)
        assertTrue(todoRows(detail)[0].editText.isEnabled)
    }

    /** Opens the detail's translation sheet and taps its row or switch of [label]. */
    private fun translate(detail: SelreTraDetailActivity, label: String) {
        // The sheet's root lists TextView rows, and the one whose text ends with label is tapped.
        click(detail.binding.translateButton)
        val sheet = detail.supportFragmentManager.findFragmentByTag("translation_sheet") as SelreTraTranslationSheetFragment
        val root = sheet.requireView() as ViewGroup
        click((0 until root.childCount).map { root.getChildAt(it) as TextView }.first { it.text.toString().endsWith(label) })
    }

    @Test
    fun theTranslationSheetShowsEachTabsTranslationWithTheOriginalOrAlone() {
        val detail = openTodos()
        val r = ShadowSelreTraEngine.records["s1-0"]!!
        // A paragraph and a summary are added and loaded so every tab has something to translate.
        r.paragraphs += "first words"
        r.summary = "call the bank"
        detail.loadDetail()
        idle()
        translate(detail, "English")
        val todo = todoRows(detail)[0]
        // The label shows the translation, and the editor stays visible beside it.
        assertEquals("[English] call the bank", todo.labelView.text.toString())
        assertEquals(View.VISIBLE, todo.editText.visibility)
        val summary = detail.supportFragmentManager.findFragmentByTag("f1") as SelreTraSummaryFragment
        // In bilingual mode the summary shows the original followed by the translation.
        assertEquals("call the bank [English] call the bank", shown(summary))
        detail.binding.detailTabs.getTabAt(0)!!.select()
        idle()
        assertEquals("[English] first words", rows(detail)[0].labelView.text.toString())
        assertEquals(View.VISIBLE, rows(detail)[0].editor.visibility)
        // The bilingual switch off: the translation alone, the mode kept by the engine.
        translate(detail, "Show original with translation")
        // translationDisplayMode 1 is stored once the bilingual switch is off.
        await { r.translationDisplayMode == 1 }
        assertEquals(View.GONE, rows(detail)[0].editor.visibility)
        assertEquals(View.VISIBLE, rows(detail)[0].labelView.visibility)
        assertEquals("[English] call the bank", shown(summary))
    }

    @Test
    fun pickingNoTranslationRestoresTheOriginal() {
        val detail = openOriginal()
        translate(detail, "English")
        assertEquals(View.VISIBLE, rows(detail)[0].labelView.visibility)
        translate(detail, "No translation")
        // "No translation" stores an empty language and hides every label.
        assertEquals("", ShadowSelreTraEngine.records["s1-0"]!!.translationLanguage)
        assertEquals(listOf("first words", "second words"), texts(detail))
        assertTrue(rows(detail).all { it.labelView.visibility == View.GONE && it.editor.visibility == View.VISIBLE })
    }

    @Test
    fun aFailedTranslationSaysSoAndKeepsTheOriginal() {
        val detail = openOriginal()
        // With the record gone from the store, the translation request fails.
        ShadowSelreTraEngine.records.remove("s1-0")
        translate(detail, "English")
        assertEquals("Translation failed", (com.velriria.funaudio.cosyvoice.tools.ToastUtils.currentView?.getChildAt(0) as TextView).text.toString())
        assertTrue(rows(detail).all { it.labelView.visibility == View.GONE })
    }

    /** Waits for an answer the IO dispatcher hands back to the main thread. */
    private fun await(done: () -> Boolean) {
        // Polls up to 200 times 10 ms, about two seconds, then asserts, so a condition that never
        // holds fails the test.
        repeat(200) { if (!done()) { Thread.sleep(10); idle() } }
        assertTrue(done())
    }

    private fun storedTodos() = ShadowSelreTraEngine.records["s1-0"]!!.todos

    @Test
    fun theTodoTabAddsEditsFollowsAndSwipeDeletesTodos() {
        val detail = openTodos()
        val todos = detail.supportFragmentManager.findFragmentByTag("f2") as SelreTraTodoFragment
        assertEquals(View.VISIBLE, detail.binding.todoContainer.visibility)
        // addButton adds a row in edit mode and shows addTextView, the Done control.
        click(todos.addButton!!)
        // The new row is edited at once; Done saves the list.
        assertEquals(View.VISIBLE, todos.addTextView!!.visibility)
        todoRows(detail)[1].editText.setText("buy milk")
        click(todos.addTextView!!)
        await { storedTodos().size == 2 }
        assertEquals(listOf("call the bank", "buy milk"), storedTodos().map { it.name })
        // The star follows the todo through the daily review, a second tap unfollows it.
        val id = storedTodos()[1].id
        fun star() = todoRows(detail)[1].actionView
        // The star is the row's actionView; its contentDescription switches between Focus and
        // Unfocus.
        click(star())
        await { star().contentDescription == "Unfocus" }
        assertEquals("buy milk", DailyReviewApi.queryActiveAttentions().single { it.sourceType == 2 && it.sourceRefId == id }.content)
        click(star())
        await { star().contentDescription == "Focus" }
        assertFalse(DailyReviewApi.queryActiveAttentions().any { it.sourceRefId == id })
        // The swiped Delete button removes the first todo and saves.
        click(todoRows(detail)[0].actionFrame)
        await { storedTodos().size == 1 }
        assertEquals(listOf("buy milk"), todoRows(detail).map { it.editText.text.toString() })
    }

    @Test
    fun theKeyboardsDoneKeyEndsATodosEditAndSavesIt() {
        val detail = openTodos()
        val todos = detail.supportFragmentManager.findFragmentByTag("f2") as SelreTraTodoFragment
        click(todos.addButton!!)
        val editor = todoRows(detail)[1].editText
        editor.setText("buy milk")
        // IME_ACTION_DONE ends the edit like the Done control, saves and clears focusedTodoId.
        editor.onEditorAction(EditorInfo.IME_ACTION_DONE)
        await { storedTodos().size == 2 }
        assertEquals("buy milk", storedTodos()[1].name)
        assertEquals(null, todos.focusedTodoId)
    }

    @Test
    fun aCompletedTodoIsStampedAndLockedUntilReopened() {
        val detail = openTodos()
        click(todoRows(detail)[0].iconView)
        await { storedTodos()[0].status == 2 }
        assertTrue(storedTodos()[0].completedAtMs > 0)
        assertFalse(todoRows(detail)[0].editText.isEnabled)
        // A second tap reopens it: status 0, completedAtMs back to 0, editor enabled.
        click(todoRows(detail)[0].iconView)
        await { storedTodos()[0].status == 0 }
        assertEquals(0L, storedTodos()[0].completedAtMs)
        assertTrue(todoRows(detail)[0].editText.isEnabled)
        // Without the membership's unlock the todos stay behind the mask.
        ShadowSelreTraEngine.records["s1-0"]!!.summaryUnlocked = false
        val locked = openDetail()
        locked.binding.detailTabs.getTabAt(2)!!.select()
        assertEquals(View.GONE, locked.binding.todoContainer.visibility)
        assertEquals(View.VISIBLE, locked.binding.unlockMask.visibility)
    }
}
