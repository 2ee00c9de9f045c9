/*
 * Adds the three tab fragments once under the tags f0, f1 and f2 and keeps them all attached; the
 * shown tab is picked by container visibility and by setMaxLifecycle, and every per-tab lookup
 * goes through currentTab. A loaded MeetingDetail is stored in detailData and published to the
 * activity's DetailViewModel, and each load or tab change ends in updateEquityMask, which
 * recomputes containers and buttons. Edit, search and translation state live in fields here and
 * are applied to whichever fragment matches the tab. Dialog answers come back under the fragment
 * result keys registered in onCreate.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.material.tabs.TabLayout
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.databinding.ActivitySelretraDetailBinding
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.ExpandableSheet
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraMarkerSheetFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraOriginalFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraSummaryFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraTodoFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.SelreTraTranslationSheetFragment
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.TextMatchController
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import detail.DetailViewModel
import kotlinx.coroutines.launch
import org.json.JSONArray
import selretra.data.MeetingDetail
import selretra.data.TranscriptEdit
import selretra.data.TranscriptEditItem

internal const val TAG = "SelreTraDetailActivity"

/**
 * A memo record's detail, opened with the record id, its title and the tab to show first
 * (0 original, 1 summary, 2 todos). The original tab is its fragment (the transcript by speaker,
 * edited and saved), the summary its (the markdown rendered, edited and saved, liked or disliked),
 * the todos theirs (added, edited, completed, deleted, followed). The summary and todos
 * stay behind the unlock mask until the membership unlocks the record; the more menu refreshes,
 * shares (screenshot, text) or deletes it.
 */
class SelreTraDetailActivity : BaseActivity() {
    lateinit var binding: ActivitySelretraDetailBinding
    var recordId = ""
    var detailData: MeetingDetail? = null
    var currentTab = 1
    /**
     * Set by the first successful load and not cleared here.
     */
    var isDetailLoaded = false
    var isContentRendered = false

    /** The query's answer: the record's summary is unlocked (a failed query counts as unlocked). */
    var equityLocked = false
    var equityUnlocked = false
    var equityQueryDone = false
    var unlockInProgress = false
    /**
     * Picks which extra closeDetail sends back.
     */
    var recordDeleted = false
    var closeOnExit = false
    /**
     * Activity-scoped, so it survives configuration changes while the fields above are rebuilt.
     */
    val detailViewModel: DetailViewModel by viewModels()
    var isEditing = false
    var isSaving = false
    var hasTranscriptEdits = false
    var hasSummaryEdits = false
    var isSearching = false
    var searchKeyword = ""

    /** The translation shown: its language (NONE: the original alone) and display mode (0 with the original, 1 alone). */
    var targetLanguage = TranslationLanguageOption.NONE
    var translationMode = 0
    /** Set once the user picks; the loaded record's own translation settings no longer apply. */
    var translationDirty = false
    var translationSeq = 0L
    var lastAppliedTranslation: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySelretraDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing id leaves recordId empty; the load below still runs with it.
        recordId = intent.getStringExtra(EXTRA_RECORD_ID).orEmpty()
        // A missing extra opens the summary tab (1).
        currentTab = intent.getIntExtra(EXTRA_INITIAL_TAB, 1)
        binding.detailTitle.text = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val tabs = binding.detailTabs
        for (name in intArrayOf(R.string.memo_detail_tab_original, R.string.memo_detail_tab_summary, R.string.memo_detail_tab_todo)) {
            tabs.addTab(tabs.newTab().setText(name), false)
        }
        // Selected before the listener is added, so the opening tab is set up by resumeShownTab
        // and loadDetail below, not by onTabSelected.
        tabs.getTabAt(currentTab)?.select()
        // Each selection redoes lifecycle, content, search and mask for the new tab, in that
        // order.
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Leaving tab 0 dismisses the marker sheet.
                if (currentTab == 0 && tab.position != 0) (supportFragmentManager.findFragmentByTag("marker_sheet") as? SelreTraMarkerSheetFragment)?.dismissSheet()
                currentTab = tab.position
                resumeShownTab()
                // Before the first load there is no detail and this step is skipped.
                detailData?.let { applyDetail(it) }
                // The search keyword carries over to the tab now shown.
                if (isSearching) {
                    // The same keyword runs on the new tab; a tab that doesn't search gives null
                    // and the label shows 0/0.
                    getSearchFragment()?.findMatch(searchKeyword)
                    updateCountLabel()
                }
                // Runs after applyDetail, which also calls it, so the mask is also right when no
                // detail has loaded yet.
                updateEquityMask()
            }
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        binding.backButton.setOnClickListener(SelreTraDetailClickListener(this, 5))
        onBackPressedDispatcher.addCallback(this, BackPressCallback(0, this))
        binding.moreButton.setOnClickListener(SelreTraDetailClickListener(this, 6))
        // Edit and cancel call straight into this class; the other buttons go through
        // SelreTraDetailClickListener by kind.
        binding.editButton.setOnClickListener { enterEditMode() }
        binding.saveButton.setOnClickListener(SelreTraDetailClickListener(this, 0))
        binding.cancelButton.setOnClickListener { exitEditMode() }
        binding.searchButton.setOnClickListener(SelreTraDetailClickListener(this, 8))
        binding.searchCancelView.setOnClickListener(SelreTraDetailClickListener(this, 1))
        binding.clearSearchButton.setOnClickListener(SelreTraDetailClickListener(this, 2))
        binding.searchNext.setOnClickListener(SelreTraDetailClickListener(this, 3))
        binding.searchPrevious.setOnClickListener(SelreTraDetailClickListener(this, 4))
        binding.searchInput.addTextChangedListener(InputTextWatcher(0, this))
        binding.translateButton.setOnClickListener { showTranslationSheet() }
        // Added only on a first creation; after recreation the FragmentManager restores f0 to f2
        // itself and the tag lookups find them. commitNow makes them findable for resumeShownTab
        // at once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.original_container, SelreTraOriginalFragment(), "f0")
                .add(R.id.summary_container, SelreTraSummaryFragment(), "f1")
                .add(R.id.todo_container, SelreTraTodoFragment(), "f2").commitNow()
        }
        resumeShownTab()
        // Launched in a coroutine because showEquityGateDialog suspends.
        binding.unlockButton.setOnClickListener { lifecycleScope.launch { showEquityGateDialog(this@SelreTraDetailActivity) } }
        supportFragmentManager.setFragmentResultListener("equity_unlock", this, DetailResultListener(this, 1))
        // request_delete_record is the key the more menu's delete dialog reports under.
        supportFragmentManager.setFragmentResultListener("request_delete_record", this, DetailResultListener(this, 0))
        loadDetail()
        // Runs alongside the detail load; isMasked stays false until equityQueryDone is set.
        lifecycleScope.launch { startEquityUnlockQuery(this@SelreTraDetailActivity) }
    }

    /**
     * As the tabs' pager did, only the shown tab's fragment is resumed and the others are paused
     * (the original tab stops its player, the todo tab its editing).
     */
    fun resumeShownTab() {
        val transaction = supportFragmentManager.beginTransaction()
        for (i in 0..2) {
            val f = supportFragmentManager.findFragmentByTag("f$i") ?: continue
            // STARTED keeps a hidden tab's fragment alive but out of RESUMED, so its onPause runs
            // when it stops being shown.
            transaction.setMaxLifecycle(f, if (i == currentTab) Lifecycle.State.RESUMED else Lifecycle.State.STARTED)
        }
        // Applied at once, so the lifecycle changes are done before the caller goes on.
        transaction.commitNow()
    }

    fun loadDetail() {
        lifecycleScope.launch {
            val (code, detail) = SelreTraEngine.queryRecordDetail(recordId)
            // A nonzero code or a null detail leaves the screen as it was, with only a log line.
            if (code != 0 || detail == null) {
                Logger.w("SelreTraDetailActivity", "loadDetail failed cause=engine code=$code id=$recordId")
                return@launch
            }
            isDetailLoaded = true
            applyDetail(detail)
            // A record still processing (status 0 or 1) is reloaded as its summary comes in.
            if (detail.status == 0 || detail.status == 1) {
                // Registered only for a record still processing; onDestroy removes both whatever
                // the status was.
                SelreTraEngine.registerSummaryDone(this@SelreTraDetailActivity, SummaryDoneHandler(this@SelreTraDetailActivity))
                SelreTraEngine.setSummaryDeltaListener(SummaryDeltaRefresher(this@SelreTraDetailActivity))
            }
        }
    }

    override fun onDestroy() {
        SelreTraEngine.unregisterSummaryDone(this)
        SelreTraEngine.setSummaryDeltaListener(null)
        super.onDestroy()
    }
    /** The summary and todo tabs are masked until the record is unlocked; the transcript never is. */
    fun updateEquityMask() {
        // Example: on tab 1 while masked the mask shows and all three containers hide; on tab 0
        // the original container shows and the mask never does, since isMasked is false there.
        val masked = isMasked()
        binding.unlockMask.visibility = if (masked) View.VISIBLE else View.GONE
        binding.originalContainer.visibility = if (currentTab == 0) View.VISIBLE else View.GONE
        binding.summaryContainer.visibility = if (currentTab == 1 && !masked) View.VISIBLE else View.GONE
        binding.todoContainer.visibility = if (currentTab == 2 && !masked) View.VISIBLE else View.GONE
        // The button waits until neither an unlock nor a save is running.
        binding.unlockButton.isEnabled = !unlockInProgress && !isSaving
        updateFabVisibility()
    }

    /**
     * Example: with the query done, neither flag set and tab 2, the tab is masked; before the
     * query is done nothing is masked, and either flag lifts the mask.
     */
    fun isMasked(): Boolean = equityQueryDone && !equityLocked && !equityUnlocked && currentTab != 0

    fun trackUnlockClick(action: String) {
        Stat.track("easy_note_detail_unlock_click", 110, mapOf("tab" to tabName(currentTab), "action" to action))
    }

    fun trackUnlockResult(result: String, action: String, code: Int) {
        Stat.track("easy_note_detail_unlock_result", 111, mapOf("tab" to tabName(currentTab), "action" to action, "result" to result, "code" to code.toString()))
    }

    /** Leaves the detail, telling the list which record was viewed or deleted. */
    fun closeDetail() {
        val data = Intent()
        // Exactly one of the two extras is sent, chosen by recordDeleted.
        if (recordDeleted) data.putExtra("result_deleted_id", recordId) else data.putExtra("result_viewed_id", recordId)
        setResult(RESULT_OK, data)
        finish()
    }

    fun applyDetail(detail: MeetingDetail) {
        detailData = detail
        binding.detailTitle.text = detail.title
        // Once the user picked a translation, reloads keep that pick instead of the record's
        // stored settings.
        if (!translationDirty) {
            // The stored targetLanguage is matched against each option's label text in the current
            // locale; no match gives NONE.
            targetLanguage = TranslationLanguageOption.entries.firstOrNull { getString(it.labelRes) == detail.targetLanguage } ?: TranslationLanguageOption.NONE
            translationMode = detail.translationDisplayMode
        }
        syncTranslationMode()
        // Published after the translation fields settle, so mode and detail agree when the view
        // model is read.
        detailViewModel.detail.value = detail
        detailViewModel.todoState.value = true
        isContentRendered = true
        updateEquityMask()
    }

    /** Opens the translation sheet on the shown language and mode; its picks come back through [TranslationSelectionListener]. */
    fun showTranslationSheet() {
        val sheet = SelreTraTranslationSheetFragment()
        sheet.displayMode = translationMode
        sheet.selectedLanguage = targetLanguage
        sheet.firstPicker = TranslationSelectionListener(this, 1)
        sheet.secondPicker = TranslationSelectionListener(this, 0)
        sheet.show(supportFragmentManager, "translation_sheet")
    }

    /** Tells the tabs what to show: the original alone, with the translation, or the translation alone. */
    fun syncTranslationMode() {
        // Example: NONE gives OFF whatever the mode; a language with mode 0 gives BILINGUAL, and
        // with any other mode TRANSLATION_ONLY.
        detailViewModel.translationMode.value = when {
            targetLanguage == TranslationLanguageOption.NONE -> SelreTraOriginalFragment.TranslationMode.OFF
            translationMode == 0 -> SelreTraOriginalFragment.TranslationMode.BILINGUAL
            else -> SelreTraOriginalFragment.TranslationMode.TRANSLATION_ONLY
        }
    }

    /** Shows a translation answer: the record with its translated texts replaces the shown one. */
    fun updateTranslationDisplayMode(result: MeetingDetail, transcript: Boolean, summary: Boolean, todos: Boolean) {
        // The whole answer goes through applyDetail, whatever the three flags say.
        applyDetail(result)
    }

    /**
     * The original tab and the summary are edited in place; the edit button shows while the tab
     * has text (the summary only once unlocked).
     */
    fun enterEditMode() {
        isEditing = true
        // The summary tab opens its own editor through setExpanded, while tabs 0 and 2 switch
        // through the view model's isEditing.
        if (currentTab == 1) getCurrentEditableFragment()?.setExpanded(true) else detailViewModel.isEditing.value = true
        updateFabVisibility()
    }

    /** Leaves edit mode; unsaved edits are dropped and the rows show the record's text again. */
    fun exitEditMode() {
        isEditing = false
        // Both editors are reset whatever tab is shown, so leaving edit mode from any tab leaves
        // none expanded.
        detailViewModel.isEditing.value = false
        (supportFragmentManager.findFragmentByTag("f0") as? SelreTraOriginalFragment)?.let {
            it.setExpanded(false)
            it.refreshView()
        }
        (supportFragmentManager.findFragmentByTag("f1") as? SelreTraSummaryFragment)?.setExpanded(false)
        updateFabVisibility()
    }

    /** The shown tab's fragment when it searches its text (the original tab). */
    fun getSearchFragment(): TextMatchController? =
        supportFragmentManager.findFragmentByTag("f$currentTab") as? TextMatchController

    /** The current hit and the hit count, "0/0" without hits. */
    fun updateCountLabel() {
        // The fragment's query string is shown as it is.
        binding.searchCount.text = getSearchFragment()?.query ?: "0/0"
    }

    /** Closes the search bar; the hits are cleared and the toolbar shows again. */
    fun exitSearchMode() {
        // Repeated calls return here, so several close paths may call it.
        if (!isSearching) return
        isSearching = false
        searchKeyword = ""
        binding.searchInput.text.clear()
        // Every attached searching fragment is cleared, not only the shown one, since tab changes
        // carry the keyword over.
        for (it in supportFragmentManager.fragments) {
            (it as? TextMatchController)?.let { f ->
                f.clearSearch()
                f.setSearchActive(false)
            }
        }
        binding.searchBar.visibility = View.GONE
        binding.toolbarRow.visibility = View.VISIBLE
        (getSystemService(INPUT_METHOD_SERVICE) as android.view.inputmethod.InputMethodManager)
            .hideSoftInputFromWindow(binding.searchInput.windowToken, 0)
    }

    /**
     * Tab 2 never gives one; tabs 0 and 1 give theirs only when it implements ExpandableSheet.
     */
    fun getCurrentEditableFragment(): ExpandableSheet? =
        if (currentTab <= 1) supportFragmentManager.findFragmentByTag("f$currentTab") as? ExpandableSheet else null

    fun lockUnlockButton() {
        // While isSaving is set, updateEquityMask also keeps the button off, until
        // enableUnlockButton clears it.
        isSaving = true
        binding.unlockButton.isEnabled = false
    }

    /** Whether each tab has text to search (the transcript always); the search entry shows on such a tab. */
    val tabSearchable = booleanArrayOf(true, false, false)

    fun updateTabState(currentTabIndex: Int, showQuery: Boolean) {
        // currentTabIndex must be 0 to 2, or the array access throws.
        tabSearchable[currentTabIndex] = showQuery
        updateFabVisibility()
    }

    fun updateFabVisibility() {
        binding.searchButton.visibility = if (tabSearchable[currentTab]) View.VISIBLE else View.GONE
        // Example: tab 0 with any transcript can edit; tab 1 must be unmasked and hold a summary
        // with non-blank markdown; tab 2 never can.
        val canEdit = currentTab == 0 && !detailData?.transcripts.isNullOrEmpty() ||
            currentTab == 1 && !isMasked() && detailData?.aiSummaries.orEmpty().any { it.contentMarkdown.isNotBlank() }
        // Edit hides while editing as save and cancel show, so one set is visible at a time.
        binding.editButton.visibility = if (canEdit && !isEditing) View.VISIBLE else View.GONE
        binding.saveButton.visibility = if (isEditing) View.VISIBLE else View.GONE
        binding.cancelButton.visibility = if (isEditing) View.VISIBLE else View.GONE
    }

    /**
     * Saves the original tab's paragraphs: each sentence of a paragraph gets the text of the
     * paragraph's words that carry its sentence id (none: it is emptied).
     */
    suspend fun performSaveEdits(recordId: String, paragraphs: ArrayList<*>, host: SelreTraDetailActivity) {
        val edits = ArrayList<TranscriptEdit>()
        for (item in paragraphs.filterIsInstance<TranscriptEditItem>()) {
            // wordsJson must be a JSON array of objects with SentenceId and Text, or a
            // JSONException stops the whole save.
            val words = JSONArray(item.wordsJson)
            val texts = HashMap<Int, StringBuilder>()
            for (i in 0 until words.length()) {
                val word = words.getJSONObject(i)
                // Example: words with SentenceId 5 and texts He and llo, plus one with SentenceId
                // 6 and Hi, give 5 as Hello and 6 as Hi.
                texts.getOrPut(word.getInt("SentenceId")) { StringBuilder() }.append(word.getString("Text"))
            }
            // Each stored sentence of the paragraph keeps its translation and speaker; with no
            // detailData the paragraph adds no edit.
            host.detailData?.transcripts?.filter { it.paragraphId == item.paragraphId }?.forEach {
                edits.add(TranscriptEdit(it.sentenceId, texts[it.sentenceId]?.toString().orEmpty(), it.translatedText, it.speakerName))
            }
        }
        // One save call carries the edits of all paragraphs; list items that aren't
        // TranscriptEditItem are skipped.
        performSaveEditsTranscription(recordId, edits, host)
    }

    companion object {
        @JvmStatic
        fun enableUnlockButton(host: SelreTraDetailActivity) {
            // Pairs with lockUnlockButton; the button comes back only if no unlock is in progress.
            host.isSaving = false
            host.binding.unlockButton.isEnabled = !host.unlockInProgress
        }

        const val EXTRA_RECORD_ID = "record_id"
        const val EXTRA_TITLE = "title"
        const val EXTRA_INITIAL_TAB = "initial_tab"
        const val EXTRA_PAGE_SOURCE = "page_source"

        /** The kinds of content the answer holds a translation of, e.g. "transcript,summary". */
        @JvmStatic
        fun joinContentKinds(detail: MeetingDetail): String = listOfNotNull(
            "transcript".takeIf { detail.transcripts.any { it.translatedText.isNotEmpty() } },
            "summary".takeIf { detail.aiSummaries.any { it.translatedContentMarkdown.isNotEmpty() } },
            "todo".takeIf { detail.todos.any { it.translatedName.isNotEmpty() } }
        ).joinToString(",")

        @JvmStatic
        fun tabName(tab: Int): String = when (tab) {
            0 -> "original"
            1 -> "summary"
            else -> "todo"
        }
    }
}
