/*
 * Keeps every loaded row in items, and shows visibleItems, which requestFullRebuild rebuilds from
 * items, leaving out the records under collapsed dates. Loads start only through launchLoad, which
 * bumps epoch, records the current DailyReviewApi revision and sets loading. A result counts only
 * while isCurrentResult holds for the epoch and revision its load started with. Pages are appended
 * from the pageSize offset, and buildListItems adds a date header wherever the day changes.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.ime.bridge.BridgeRequest
import app.ui.lists.DictationRecord
import app.ui.lists.HeaderItem
import app.ui.lists.HistoryEntry
import app.ui.lists.HistoryListAdapter
import cards.CardBinding
import com.velriria.funaudio.cosyvoice.DailyReviewApi
import com.velriria.funaudio.cosyvoice.HistoryManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.databinding.FragmentInputMethodHistoryBinding
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.launch
import java.util.Calendar

/**
 * The History tab's input-method list: dictation records newest first, grouped under date headers,
 * loaded 30 per page, below a page header with the daily review card, the history tabs and the
 * privacy banner.
 */
class InputMethodHistoryFragment : BaseFragment() {
    var _binding: FragmentInputMethodHistoryBinding? = null
    val binding: FragmentInputMethodHistoryBinding? get() = _binding

    /**
     * Holds all loaded rows, headers and records, in display order; the adapter sees them only
     * through visibleItems.
     */
    val items = ArrayList<HistoryEntry>()
    /** The rows the adapter shows: [items] less the records of collapsed days. */
    val visibleItems = ArrayList<HistoryEntry>()
    /** Day starts of the date groups folded by their header. */
    val collapsedDates = HashSet<Long>()
    var totalCount = 0
    var historyAdapter: HistoryListAdapter? = null

    /** Records loaded so far; the offset of the next page. */
    var pageSize = 0
    /**
     * Once set, loadMore does nothing until a reset refresh clears it.
     */
    var endReached = false
    /**
     * Set by launchLoad; while true, loadMore does nothing and syncToDate queues its date.
     */
    var loading = false
    /** Bumped by every load, so a superseded load's result is dropped. */
    var epoch = 0
    /** Data revision the latest load started at. */
    var revisionCounter = -1L
    val dataFreshness = DataFreshness()
    /**
     * Holds only one date, so a later syncToDate during the same load replaces an earlier one.
     */
    val pendingSync = PendingTextState()

    var cachedState = ArrayList<TextView>()
    var rootView: View? = null
    var recordListener: CardBinding? = null

    override fun getPageName(): String = "input_method_history"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentInputMethodHistoryBinding.inflate(inflater, container, false)
        _binding = b
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The adapter holds visibleItems itself, so the list is changed in place and followed by a
        // notify, never replaced.
        val adapter = HistoryListAdapter(visibleItems)
        // With one page header, an adapter position is the visibleItems index plus 1; syncToDate
        // and scrollToRecord add that 1.
        adapter.headerCount = 1
        adapter.headerBinder = HistoryHeaderCallback(this, 1)
        adapter.headerRebinder = HistoryHeaderCallback(this, 0)
        adapter.groupingEnabled = true
        adapter.anchorPosition = R.layout.view_input_method_history_empty
        adapter.actionListener = BridgeRequest(this)
        historyAdapter = adapter
        // Registered on the parent manager, where HistoryMenuAction shows the clear-all
        // confirmation, and tied to the view lifecycle so the listeners go away with the view.
        parentFragmentManager.setFragmentResultListener("request_edit_record", viewLifecycleOwner, InputMethodHistoryResultListener(this, 0))
        parentFragmentManager.setFragmentResultListener("request_clear_all_history", viewLifecycleOwner, InputMethodHistoryResultListener(this, 1))
        val rv = _binding!!.recyclerView
        val layoutManager = LinearLayoutManager(requireContext())
        rv.layoutManager = layoutManager
        rv.adapter = adapter
        // Near the end of what is loaded, the next page is asked for.
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // Example: with 31 adapter items, scrolling down until position 26 is the last
                // visible one asks for the next page; upward scrolls never do.
                if (dy > 0 && layoutManager.findLastVisibleItemPosition() >= adapter.itemCount - 5) loadMore()
            }
        })
        refreshHistory(resetList = true)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        recordListener?.let { (parentFragment as? HistoryFragment)?.dailyReviewController?.unregisterCardView(it) }
        recordListener = null
        rootView = null
        historyAdapter = null
        _binding = null
        // The view's lifecycleScope cancels a running load, so the flag must be cleared here or
        // loadMore in the next view would stay blocked.
        loading = false
    }

    /**
     * Reloads the list: with [resetList] from the first page, otherwise silently, keeping the old
     * rows on screen until the fresh ones replace them.
     */
    fun refreshHistory(resetList: Boolean = false) {
        // Loads run in the view lifecycle scope, so nothing starts without a view.
        if (_binding == null) return
        // An empty list also takes the reset path, since a silent refresh would have no rows to
        // keep.
        if (resetList || items.isEmpty()) {
            items.clear()
            pageSize = 0
            endReached = false
            // Rebuilding right after the clear empties the screen at once, before the first page
            // arrives.
            requestFullRebuild(1)
            launchLoad { e, rev -> loadNextPage(rev, e, 0) }
        } else {
            // Example: with 75 records loaded the refresh reloads 75, and with 12 it reloads 30,
            // so the rows already scrolled through stay.
            val limit = maxOf(pageSize, PAGE_SIZE)
            launchLoad { e, rev -> silentRefresh(e, rev, limit) }
        }
    }

    fun loadMore() {
        if (loading || endReached || _binding == null) return
        val offset = pageSize
        launchLoad { e, rev -> loadNextPage(rev, e, offset) }
    }

    private fun launchLoad(block: suspend InputMethodHistoryFragment.(Int, Long) -> Unit) {
        // Each call gets its own epoch, so a load still running from before is no longer current
        // once this one starts.
        val e = ++epoch
        val rev = DailyReviewApi.revisionFlowReadOnly.value
        revisionCounter = rev
        loading = true
        viewLifecycleOwner.lifecycleScope.launch {
            launchHistoryLoad(this, rev) { block(e, rev) }
        }
    }

    /**
     * All three must hold: the view still exists, no later load has started, and the revision is
     * the one this load began at.
     */
    fun isCurrentResult(loadEpoch: Int, requestId: Long): Boolean =
        _binding != null && loadEpoch == epoch && requestId == revisionCounter

    /** Scrolls to the date header of [date] ("yyyy-MM-dd") among the loaded rows; queued while a load runs. */
    fun syncToDate(date: String) {
        if (loading) {
            pendingSync.text = date
            return
        }
        // Headers stay in visibleItems even for collapsed days, so a folded day is still found;
        // dates are compared in the device's local time.
        val index = visibleItems.indexOfFirst { it is HeaderItem && dayKey(it.dateStartMs) == date }
        if (index < 0) {
            Logger.w(TAG, "syncToDate: date=$date not loaded")
            return
        }
        (_binding?.recyclerView?.layoutManager as? LinearLayoutManager)
            ?.scrollToPositionWithOffset(index + (historyAdapter?.headerCount ?: 0), 0)
    }

    /**
     * Rows for [records] appended at [nextIndex]: a date header opens each new day, unless the rows
     * before [nextIndex] already end in that day.
     */
    fun buildListItems(records: Array<out HistoryManager.Record?>, nextIndex: Int): List<HistoryEntry> {
        val out = ArrayList<HistoryEntry>()
        // This is the day of the last header before nextIndex; it is null at the start, so the
        // first record always opens a header.
        var currentDay = (items.take(nextIndex).lastOrNull { it is HeaderItem } as? HeaderItem)?.dateStartMs
        val ctx = requireContext()
        for (r in records) {
            if (r == null) continue
            // Example: records at 10:00 and 09:00 on one day, then one on the day before, give
            // header, record, record, header, record.
            val dayStart = startOfDay(r.createdAt)
            if (dayStart != currentDay) {
                currentDay = dayStart
                // The header spans the whole day, from midnight to one millisecond before the next
                // midnight; the flag after the end time is false only for a header placed at row
                // 0.
                out.add(HeaderItem(dayTitle(dayStart), dayStart, dayStart + DAY_MS - 1, nextIndex + out.size > 0, false))
            }
            // Null text and a null session id become empty strings, and only a rating of 1 counts
            // as liked.
            out.add(
                DictationRecord(
                    content = r.text ?: "",
                    time = DateFormat.getTimeFormat(ctx).format(r.createdAt),
                    dbId = r.id,
                    isMock = false,
                    resultStatus = r.result,
                    taskId = r.sessionId ?: "",
                    isLiked = r.ratings == 1,
                    itemStatus = r.itemStatus,
                    audioPath = r.audioPath ?: "",
                    createdAtMs = r.createdAt,
                )
            )
        }
        return out
    }

    fun requestFullRebuild(reason: Int) {
        Logger.d(TAG, "requestFullRebuild reason=$reason rows=${items.size}")
        visibleItems.clear()
        var collapsed = false
        for (entry in items) {
            if (entry is HeaderItem) {
                // The collapsed flag set at a header applies to every record up to the next
                // header.
                collapsed = entry.dateStartMs in collapsedDates
                // A header whose flag disagrees with collapsedDates is copied, so the instance in
                // items stays unchanged.
                visibleItems.add(if (collapsed != entry.collapsed) entry.copy(collapsed = collapsed) else entry)
            } else if (!collapsed) {
                visibleItems.add(entry)
            }
        }
        historyAdapter?.notifyDataSetChanged()
    }

    /** Redraws the row of [record] after its state changed (liked, retrying). */
    fun scrollToRecord(record: DictationRecord) {
        // A record hidden under a collapsed day is not in visibleItems, so nothing is redrawn for
        // it.
        val index = visibleItems.indexOf(record)
        if (index >= 0) historyAdapter?.notifyItemChanged(index + (historyAdapter?.headerCount ?: 0))
    }

    fun replaceRecord(old: DictationRecord, new: DictationRecord) {
        val index = items.indexOf(old)
        if (index < 0) return
        items[index] = new
        requestFullRebuild(6)
    }

    fun refreshList() = requestFullRebuild(2)

    /**
     * Both arguments are only logged; the list is always rebuilt in full.
     */
    fun applyListDiff(reason: String, empty: Boolean) {
        Logger.d(TAG, "applyListDiff reason=$reason empty=$empty")
        requestFullRebuild(5)
    }

    fun likeRecord(item: DictationRecord, liked: Boolean): Int = item.likeRecord(liked)

    /** Asks before deleting [record]; on confirm FragmentResultHandler removes it from the store and the list. */
    fun confirmDeleteRecord(record: DictationRecord) {
        // Registering again under the same key replaces the earlier listener, so the confirmation
        // deletes only the record asked about last.
        parentFragmentManager.setFragmentResultListener("request_delete_record_confirm", viewLifecycleOwner, FragmentResultHandler(0, record, this))
        FragmentFactory.newConfirmDialog(
            getString(R.string.delete),
            getString(R.string.history_delete_record_message),
            getString(R.string.confirm_delete),
            getString(R.string.cancel),
            "request_delete_record_confirm",
            "warning"
        ).show(parentFragmentManager, "confirm_delete_record")
    }

    suspend fun confirmClearAll() = clearAllHistory()

    /** The list was emptied: only the page header (and the empty footer) remain. */
    fun replaceFloatingHeaderOnly(reason: String, notify: Boolean) {
        Logger.d(TAG, "replaceFloatingHeaderOnly reason=$reason")
        if (notify) requestFullRebuild(4)
    }

    /** Shows the empty row when no record is loaded. */
    fun updateEmptyState() {
        val adapter = historyAdapter ?: return
        // Headers alone count as empty, and the adapter is notified only when the footer flag
        // actually changes.
        val empty = items.none { it is DictationRecord }
        if (adapter.hasFooter != empty) {
            adapter.hasFooter = empty
            adapter.notifyDataSetChanged()
        }
    }

    private fun startOfDay(ms: Long): Long = Calendar.getInstance().apply {
        timeInMillis = ms
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.timeInMillis

    private fun dayKey(ms: Long): String = DateFormat.format("yyyy-MM-dd", ms).toString()

    private fun dayTitle(dayStart: Long): String {
        val today = startOfDay(System.currentTimeMillis())
        return when {
            dayStart == today -> getString(R.string.history_date_today)
            // Example: yesterday's midnight is normally 86,400,000 ms before today's; the extra
            // hour keeps a 25-hour day, when clocks go back, counted as yesterday, while two days
            // back falls outside the range.
            today - dayStart in 1..DAY_MS + 3_600_000L -> getString(R.string.history_date_yesterday)
            else -> DateFormat.getMediumDateFormat(requireContext()).format(dayStart)
        }
    }

    companion object {
        const val TAG = "InputMethodHistoryFrag"
        const val PAGE_SIZE = 30
        private const val DAY_MS = 86_400_000L

        @JvmStatic
        fun isCurrentResult(fragment: InputMethodHistoryFragment, epoch: Int, revision: Long): Boolean =
            fragment.isCurrentResult(epoch, revision)

        @JvmStatic
        fun buildListItems(fragment: InputMethodHistoryFragment, records: Array<out HistoryManager.Record?>, nextIndex: Int): List<HistoryEntry> =
            fragment.buildListItems(records, nextIndex)

        @JvmStatic
        fun requestFullRebuild(fragment: InputMethodHistoryFragment, reason: Int) = fragment.requestFullRebuild(reason)

        /** Reports how a history audio download ended: "success" or "fail". */
        @JvmStatic
        fun trackDownloadResult(result: String) =
            Stat.track("history_download_result", 110, mapOf("position" to "home_history_download", "result" to result), Stat.Priority.LOW)
    }
}
