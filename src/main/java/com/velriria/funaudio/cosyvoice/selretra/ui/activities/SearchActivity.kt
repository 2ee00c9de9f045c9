/*
 * Runs a search screen with three tabs: input-method history, and two record sources queried
 * through SelreTraEngine with types 1 and 2. Typing feeds the trimmed keyword into search, which
 * waits briefly, queries off the main thread and fills one shared RecyclerView with whichever
 * adapter fits the active tab. A generation counter plus the captured tab index lets a finished
 * query throw away its results when a newer search or a tab switch has happened in the meantime.
 * Edits and deletes of history records update storage first and then patch the visible list. Tab
 * show and close events are tracked in pairs so that each close reports how long its tab was on
 * screen.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import selretra.data.SearchResult as SelreTraSearchResult
import com.velriria.funaudio.cosyvoice.selretra.ui.fragments.MultiTypeListAdapter
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.BaseActivity
import app.datetime.DateFormats
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.ui.lists.DictationRecord
import com.velriria.funaudio.cosyvoice.databinding.ActivitySearchBinding

class SearchActivity : BaseActivity() {

    companion object {
        /**
         * Tab 0 is used when the launching intent gives no valid tab.
         */
        private const val DEFAULT_TAB = 0
        /**
         * Maps a tab index to its tracking name; any index other than 1 or 2 falls back to
         * "input_method".
         */
        private fun tabName(tab: Int) = when (tab) {
            1 -> "easynote"
            2 -> "custom_upload"
            else -> "input_method"
        }
    }

    lateinit var binding: ActivitySearchBinding
    lateinit var recordAdapter: MultiTypeListAdapter
    private lateinit var searchResultAdapter: MultiTypeListAdapter
    /**
     * Index into tabViews and the tabs list, kept within 0..2 by the check in onCreate.
     */
    private var currentTab = DEFAULT_TAB
    private val tabViews = mutableListOf<TextView>()
    /**
     * Trimmed text of the input field, kept so that a tab switch or the keyboard's search action
     * can rerun the same query.
     */
    private var keyword: String = ""

    /**
     * Only the latest search coroutine is kept, and each new call to search cancels the previous
     * one.
     */
    private var searchJob: Job? = null
    /**
     * Bumped by every search, an empty one too, so that a coroutine can tell whether a newer
     * search has replaced it.
     */
    private var searchGeneration: Int = 0

    /**
     * Makes sure the delayed task in onWindowFocusChanged is posted only the first time the window
     * gains focus.
     */
    private var focusRequested = false
    /**
     * Zero means no tab show is open; otherwise it holds the time in milliseconds when the current
     * tab show began.
     */
    private var showStartTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySearchBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // An out-of-range extra, for example 5 or -1, falls back to DEFAULT_TAB.
        currentTab = intent.getIntExtra("initial_tab", DEFAULT_TAB).let {
            if (it in 0 until 3) it else DEFAULT_TAB
        }

        // Both adapters are created before the text listener is attached, because search and
        // clearResults cast their backing collections.
        recordAdapter = MultiTypeListAdapter(1).apply {
            list = KeyboardStateCallback(this@SearchActivity, 1)
        }
        searchResultAdapter = MultiTypeListAdapter(2).apply {
            locateListener = SearchResultHandler(this@SearchActivity, 1)
        }

        val tabs = listOf(getString(R.string.tab_input_method), getString(R.string.tab_easy_note), getString(R.string.tab_custom_upload))
        // Padding is given in dp and scaled here, so with a density of 2.0 the tabs get 24 px
        // horizontal and 12 px vertical padding.
        val dp = resources.displayMetrics.density

        // Existing children are removed so the container holds only these tabs and a child's
        // position matches its index in tabViews.
        tabViews.clear()
        binding.contentView.removeAllViews()

        tabs.forEachIndexed { i, title ->
            val tv = TextView(this).apply {
                text = title
                textSize = 14f
                gravity = Gravity.CENTER
                setPadding((12 * dp).toInt(), (6 * dp).toInt(), (12 * dp).toInt(), (6 * dp).toInt())
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                isClickable = true
                isFocusable = true
                setOnClickListener {
                    // Tapping the tab that is already selected does nothing. Otherwise the close
                    // event is sent while currentTab still names the old tab, so its duration is
                    // credited to that tab, and the new tab's query runs at once without debounce.
                    if (i != currentTab) {
                        trackTabClose()
                        currentTab = i
                        highlightTab(i)
                        trackTabShow()
                        search(keyword, false)
                    }
                }
            }
            tabViews.add(tv)
            binding.contentView.addView(tv)
        }

        highlightTab(currentTab)

        binding.aliases.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input trims to an empty string, which makes search clear the
                // list instead of querying.
                keyword = s?.toString()?.trim().orEmpty()
                search(keyword, true)
            }
        })

        // The keyboard's search key runs the query at once and hides the keyboard; returning true
        // consumes only that action.
        binding.aliases.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search(keyword, false)
                hideKeyboard()
                true
            } else false
        }

        // The first tap clears the text, which through afterTextChanged clears the results; a tap
        // on an empty field closes the screen.
        binding.dialog.setOnClickListener {
            if (binding.aliases.text?.isNotEmpty() == true) {
                binding.aliases.text?.clear()
                return@setOnClickListener
            }
            finish()
        }

        // Starting a drag on the result list hides the keyboard.
        binding.skipButton.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) hideKeyboard()
            }
        })

        // The edit and delete request keys get separate listener instances that are tied to this
        // activity's lifecycle.
        supportFragmentManager.setFragmentResultListener("request_edit_record", this, SearchResultListener(this, 0))

        supportFragmentManager.setFragmentResultListener("request_delete_record", this, SearchResultListener(this, 1))

        binding.aliases.requestFocus()
        // Same behavior as the dialog view, except that focus goes back to the input after
        // clearing.
        binding.btnCancel.setOnClickListener {
            if (binding.aliases.text?.isNotEmpty() == true) {
                binding.aliases.text?.clear()
                binding.aliases.requestFocus()
                return@setOnClickListener
            }
            finish()
        }

        // The keyword is still empty here, so the search tips are shown first.
        updateEmptyState()
        trackTabShow()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume so that time spent in the background is not counted as tab display
        // time.
        trackTabClose()
    }

    override fun onResume() {
        super.onResume()
        // onCreate already opened a show period, so on first start this call returns early because
        // showStartTime is set.
        trackTabShow()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus && !focusRequested) {
            focusRequested = true
            // Posted on the input view with a 200 ms delay, and only once per activity instance
            // because of focusRequested.
            binding.aliases.postDelayed(FinishOrFocusTask(this, 1), 200)
        }
    }

    private fun highlightTab(i: Int) {
        // Indices outside the created tabs are ignored.
        if (i < 0 || i >= tabViews.size) return
        tabViews.forEachIndexed { idx, tv ->
            val selected = idx == i
            // Resource id 0 removes the background from tabs that are not selected.
            tv.setBackgroundResource(if (selected) R.drawable.bg_tab_selected else 0)
            tv.setTextColor(getColor(if (selected) R.color.white else R.color.bg_secondary_text))
            tv.typeface = Typeface.create(if (selected) "sans-serif-medium" else "sans-serif", Typeface.NORMAL)
        }
    }

    /**
     * Starts one query for the current tab, or clears the list when the query is empty. With
     * debounce, fast typing cancels each pending job and bumps the generation, so only the text
     * left unchanged for 300 ms gets queried.
     */
    private fun search(query: String, debounce: Boolean) {
        keyword = query
        // An empty query clears the list without starting a search, and drops any pending one.
        if (query.isEmpty()) {
            searchGeneration++
            searchJob?.cancel()
            clearResults()
            return
        }

        // The generation and tab are captured now and compared after each suspension point.
        val gen = ++searchGeneration
        val tab = currentTab
        searchJob?.cancel()
        searchJob = lifecycleScope.launch {
            if (debounce) delay(300)
            // Skip when a newer search started or the tab changed meanwhile
            if (gen != searchGeneration || tab != currentTab) return@launch
            // The search event is tracked only after the debounce has passed and the search is
            // still current.
            Stat.track("click", 110, mapOf("position" to "search_execute", "search_tab" to tabName(tab)))

            // The progress bar replaces the empty-state layout while the query runs.
            binding.progressBar.visibility = View.VISIBLE
            binding.actionLayout.visibility = View.GONE

            // Runs on the IO dispatcher. Tab 0 yields an array and the other tabs yield a list, a
            // null history result becomes an empty array, and on an exception the empty value
            // still matches the tab's type so the casts below hold.
            val result = withContext(Dispatchers.IO) {
                try {
                    when (tab) {
                        0 -> HistoryManager.search(query) ?: emptyArray<HistoryManager.Record>()
                        1 -> SelreTraEngine.searchRecords(1, query)
                        2 -> SelreTraEngine.searchRecords(2, query)
                        else -> emptyList<SelreTraSearchResult>()
                    }
                } catch (e: Exception) {
                    Logger.e("SearchActivity", "search failed cause=history_query " + e.message)
                    if (tab == 0) emptyArray<HistoryManager.Record>()
                    else emptyList<SelreTraSearchResult>()
                }
            }

            // Checked again because the user may have typed or switched tabs while the query ran,
            // in which case the results are dropped.
            if (gen != searchGeneration || tab != currentTab) return@launch
            binding.progressBar.visibility = View.GONE
            if (tab == 0) {
                val records = result as Array<HistoryManager.Record>
                if (records.isEmpty()) {
                    showEmptyState()
                } else {
                    // The RecyclerView is shared by every tab, so its layout manager and adapter
                    // are set again for each result.
                    binding.skipButton.layoutManager = LinearLayoutManager(this@SearchActivity)
                    binding.skipButton.adapter = recordAdapter

                    // Null text and session ids become empty strings, createdAt is turned into
                    // relative time text, and a ratings count above zero becomes true.
                    val dataSet = records.map {
                        DictationRecord(
                            it.text ?: "",
                            DateFormats.formatRelativeTime(this@SearchActivity, it.createdAt),
                            it.id,
                            false,
                            it.result,
                            it.sessionId ?: "",
                            it.ratings > 0,
                            itemStatus = it.itemStatus
                        )
                    }

                    // The query is stored in the adapter, and its existing collection is refilled
                    // in place instead of being replaced.
                    recordAdapter.locateListener = query
                    val items = recordAdapter.source as ArrayList<DictationRecord>
                    items.clear()
                    items.addAll(dataSet)
                    recordAdapter.notifyDataSetChanged()

                    binding.skipButton.visibility = View.VISIBLE
                }
            } else {
                val dataSet = result as List<SelreTraSearchResult>
                if (dataSet.isEmpty()) {
                    showEmptyState()
                } else {
                    binding.skipButton.layoutManager = LinearLayoutManager(this@SearchActivity)
                    binding.skipButton.adapter = searchResultAdapter

                    // Mirrors the history branch: the query is stored in the adapter and its list
                    // is refilled in place.
                    searchResultAdapter.source = query
                    val items = searchResultAdapter.list as MutableList<SelreTraSearchResult>
                    items.clear()
                    items.addAll(dataSet)
                    searchResultAdapter.notifyDataSetChanged()

                    binding.skipButton.visibility = View.VISIBLE
                }
            }
        }
    }

    /**
     * Shown when a query returns nothing. It uses a different message from the tips in
     * updateEmptyState.
     */
    private fun showEmptyState() {
        binding.skipButton.visibility = View.GONE
        binding.actionLayout.visibility = View.VISIBLE
        binding.btnSkip.setImageResource(R.drawable.ic_invisible_s24)
        binding.allConfirmed.text = getString(R.string.keyboard_confirm_edit)
    }

    /**
     * Changes the views only when the keyword is empty and leaves them alone otherwise.
     */
    private fun updateEmptyState() {
        if (keyword.isEmpty()) {
            binding.skipButton.visibility = View.GONE
            binding.actionLayout.visibility = View.VISIBLE
            binding.btnSkip.setImageResource(R.drawable.ic_invisible_s24)
            binding.allConfirmed.text = getString(R.string.search_tips)
        }
    }

    /**
     * The isInitialized checks let this run whether or not the adapters have been created yet.
     */
    private fun clearResults() {
        if (::recordAdapter.isInitialized) {
            recordAdapter.locateListener = ""
            (recordAdapter.source as ArrayList<DictationRecord>).clear()
            recordAdapter.notifyDataSetChanged()
        }
        if (::searchResultAdapter.isInitialized) {
            val results = searchResultAdapter.list as MutableList<SelreTraSearchResult>
            results.clear()
            results.addAll(emptyList())
            searchResultAdapter.notifyDataSetChanged()
        }
        // Hides both the list and any progress bar left from a cancelled search.
        binding.skipButton.visibility = View.GONE
        binding.progressBar.visibility = View.GONE
        updateEmptyState()
    }

    /**
     * Focus is cleared first, then the soft keyboard is hidden using the input's window token.
     * Nothing happens if the system service is not an InputMethodManager.
     */
    fun hideKeyboard() {
        binding.aliases.clearFocus()
        (getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(binding.aliases.windowToken, 0)
    }

    /**
     * Deletes the history row on the IO dispatcher, where an exception counts as a failed delete,
     * and then removes the matching row from the list by its stable id.
     */
    suspend fun performDeleteInputMethodResult(dbId: Long) {
        val deleteSuccess = withContext(Dispatchers.IO) {
            try {
                HistoryManager.deleteById(dbId)
            } catch (e: Exception) {
                Logger.e("SearchActivity", "delete failed cause=history_delete " + e.message)
                false
            }
        }
        if (!deleteSuccess) {
            Logger.w("SearchActivity", "performDeleteInputMethodResult: deleteById failed, dbId=$dbId")
        }
        val removeIndex = recordAdapter.indexOfStableId(dbId)
        // A negative index means the record is not on screen, so the list is left alone.
        if (removeIndex < 0) return
        val items = recordAdapter.source as ArrayList<DictationRecord>
        // The bound check stops a stale index from going past the current items.
        if (removeIndex < items.size) {
            items.removeAt(removeIndex)
            recordAdapter.notifyItemRemoved(removeIndex)
        }
        updateEmptyState()
    }

    /**
     * Saves the new text with status 1. On failure it shows an error toast and leaves the list
     * alone; on success it replaces the matching row with a copy that carries the same text and
     * status.
     */
    suspend fun updateRecordText(dbId: Long, newText: String) {
        val updateSuccess = withContext(Dispatchers.IO) {
            try {
                HistoryManager.updateTextAndStatus(dbId, newText, 1)
            } catch (e: Exception) {
                Logger.e("SearchActivity", "edit failed cause=history_update " + e.message)
                false
            }
        }
        if (!updateSuccess) {
            ToastUtils.showResourceText(this, R.string.tts_error_backend, style = ToastUtils.Style.ERROR)
            return
        }
        val updateIndex = recordAdapter.indexOfStableId(dbId)
        if (updateIndex < 0) return
        val items = recordAdapter.source as ArrayList<DictationRecord>
        if (updateIndex < items.size) {
            items[updateIndex] = items[updateIndex].copy(content = newText, itemStatus = 1)
            recordAdapter.notifyItemChanged(updateIndex)
        }
    }

    private fun trackTabShow() {
        // Returns early when a show is already open, so repeated calls never reset the start time.
        if (showStartTime > 0L) return
        showStartTime = System.currentTimeMillis()
        Stat.track("tab_show", 104, mapOf(
            "page_name" to "search",
            "tab_name" to tabName(currentTab)
        ))
    }

    private fun trackTabClose() {
        // Does nothing when no show is open. For example, a show started at 1000 ms and closed at
        // 4500 ms reports "3500", and the reset to 0 turns a second close into a no-op.
        if (showStartTime <= 0L) return
        val duration = System.currentTimeMillis() - showStartTime
        showStartTime = 0L
        Stat.track("tab_close", 105, mapOf(
            "page_name" to "search",
            "tab_name" to tabName(currentTab),
            "duration_ms" to duration.toString()
        ))
    }

}
