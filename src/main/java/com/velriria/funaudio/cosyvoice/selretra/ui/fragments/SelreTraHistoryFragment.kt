package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import callbacks.ValueCallback2
import cards.CardBinding
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.databinding.FragmentMemoHistoryBinding
import com.velriria.funaudio.cosyvoice.databinding.ItemMemoRecordBinding
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.BaseFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryFragment
import selretra.data.MeetingRecord

/**
 * The History tab's voice-memo list: the memo engine's recorded records, newest first, a page at
 * a time; the next page loads when the list is scrolled near its end. A row opens its detail, the
 * record being captured its recording screen ([HistoryActionHandler]); the page header holds the
 * daily review card and the History tabs.
 * Records still processing (status 1) are listened to, and updated in place when their summary is
 * done.
 */
class SelreTraHistoryFragment : BaseFragment() {
    /** Whether the list has been loaded for the current page state. */
    class PageState {
        var loaded = false
        /** Set when a detail came back asking for the list to be loaded again. */
        var requiresRefresh = false
    }

    var binding: FragmentMemoHistoryBinding? = null
    val pageState = PageState()
    val adapter = MemoRecordAdapter()
    val mainHandler = Handler(Looper.getMainLooper())
    var nextCursor: String? = null
    var hasMore = false
    var loading = false
    var loadingMore = false
    /** A record was deleted from its detail. */
    var pendingReload = false
    /** The record whose detail was last viewed; the list scrolls to it once reloaded. */
    var pendingScrollId: String? = null
    /** A recording is active but its record id is not known yet; the listeners wait for it. */
    var pendingDetail = false
    /** Processing record id to the handle of its event listener. */
    val pendingRequests = LinkedHashMap<String, Long>()
    /** Processing record ids still to be listened to, one per [refreshRunnable] run. */
    val pendingIds = ArrayList<String>()
    var postScheduled = false
    val refreshRunnable = FragmentTaskRunnable(this, 1)
    private val summaryDoneListener = object : SelreTraEngine.SummaryDoneListener {
        override fun onSummaryDone(recordId: String) { mainHandler.post(HistoryItemAction(this@SelreTraHistoryFragment, recordId, 6)) }
    }
    /** The History tabs of the page header. */
    var records: List<TextView> = emptyList()
    /** The daily review card of the page header. */
    var recordsObserver: CardBinding? = null
    private val recordingStateListener: (SelreTraService.RecordingState) -> Unit = { HistoryActionHandler(this, 3)(it) }
    private val resultHandler = HistoryResultHandler(this)
    val detailLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), resultHandler)

    override fun getPageName(): String = "easy_note_history"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentMemoHistoryBinding.inflate(inflater, container, false)
        b.recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        b.recyclerView.adapter = adapter
        adapter.onRecordClick = HistoryActionHandler(this, 0)
        adapter.headerBinder = HistoryActionHandler(this, 1)
        adapter.headerRebinder = HistoryActionHandler(this, 2)
        SelreTraHolder.addListener(recordingStateListener)
        b.recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy <= 0) return
                val lm = recyclerView.layoutManager as? LinearLayoutManager ?: return
                // The next page is asked for once the last visible row is within 5 of the end.
                if (hasMore && !loadingMore && !loading && lm.findLastVisibleItemPosition() >= lm.itemCount - 5) {
                    loadRecords(append = true)
                }
            }
        })
        binding = b
        childFragmentManager.setFragmentResultListener("request_clear_all_notes", viewLifecycleOwner, resultHandler)
        updateEmptyState()
        return b.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!pageState.loaded && !loading) loadRecords(append = false)
    }

    override fun onResume() {
        super.onResume()
        if (!isHidden) SelreTraEngine.registerSummaryDone(this, summaryDoneListener)
        if (pageState.requiresRefresh && !loading) {
            pageState.requiresRefresh = false
            loadRecords(append = false)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) SelreTraEngine.registerSummaryDone(this, summaryDoneListener)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        SelreTraHolder.removeListener(recordingStateListener)
        recordsObserver?.let { (parentFragment as? HistoryFragment)?.dailyReviewController?.unregisterCardView(it) }
        recordsObserver = null
        binding = null
    }

    override fun onDestroy() {
        super.onDestroy()
        SelreTraEngine.unregisterSummaryDone(this)
    }

    fun loadRecords(append: Boolean) {
        if (append) loadingMore = true else loading = true
        val cursor = if (append) nextCursor ?: "" else ""
        Logger.i("SelreTraHistoryFragment", "loadRecords append=$append cursor=$cursor")
        SelreTraEngine.queryRecordListStreaming(cursor, PAGE_SIZE, QUERY_TYPE_MEMO) { code, records, next, more, _ ->
            mainHandler.post {
                if (code == 0) pageState.loaded = true
                RecordListUpdater(this, code, records, next, more, true, append).run()
            }
        }
    }

    fun scrollToRecord(recordId: String) {
        val index = adapter.indexOfRecord(recordId)
        if (index >= 0) binding?.recyclerView?.scrollToPosition(adapter.headerCount + index)
    }

    fun updateEmptyState() {
        binding?.emptyText?.visibility = if (adapter.records.isEmpty()) View.VISIBLE else View.GONE
    }

    companion object {
        const val PAGE_SIZE = 20
        /** Query mask of recorded memos (uploads are 2). */
        const val QUERY_TYPE_MEMO = 1
        /** States in which a recording is being captured. */
        val ACTIVE_RECORDING_STATES = setOf(
            SelreTraService.RecordingState.CONNECTING, SelreTraService.RecordingState.RECORDING,
            SelreTraService.RecordingState.RESUMING, SelreTraService.RecordingState.PAUSED
        )

        /** The id of the record being captured, if a recording is active and the engine created it. */
        @JvmStatic
        fun getActiveRecordingId(): String? {
            val svc = SelreTraHolder.currentService ?: return null
            if (svc.state !in ACTIVE_RECORDING_STATES) return null
            return svc.currentRecord?.recordId?.takeIf { it.isNotEmpty() }
        }

        /** The records with the one being captured first. */
        @JvmStatic
        fun prioritizeActiveRecording(records: List<MeetingRecord>): List<MeetingRecord> {
            val activeId = getActiveRecordingId() ?: return records
            val active = records.firstOrNull { it.id == activeId } ?: return records
            return listOf(active) + (records - active)
        }
    }
}

/** The page header, then rows of memo records: title, then start time and duration. */
class MemoRecordAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    class RowHolder(val binding: ItemMemoRecordBinding) : RecyclerView.ViewHolder(binding.root)
    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view)

    var records: List<MeetingRecord> = emptyList()
        private set
    var onRecordClick: ValueCallback2? = null
    /** Called with the header view once it is made, and on each bind of it. */
    var headerBinder: ValueCallback2? = null
    var headerRebinder: ValueCallback2? = null
    /** Records whose transcription is being retried. */
    val pendingIds = HashSet<String>()
    /** The record being captured, shown first. */
    var highlightId: String? = null
    /** Rows above the records: the page header, where a list binds one (the memo list). */
    val headerCount get() = if (headerBinder != null) 1 else 0

    fun setRecords(list: List<MeetingRecord>) {
        records = list.toList()
        notifyDataSetChanged()
    }

    /** Replaces the records, changing only the rows whose record changed. */
    fun updateRecords(list: List<MeetingRecord>) {
        // The header stands first in both lists as null, so the updates land on adapter positions.
        val old = listOf<MeetingRecord?>(null) + records
        val new = listOf<MeetingRecord?>(null) + list
        val diff = DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(o: Int, n: Int) = old[o]?.id == new[n]?.id
            override fun areContentsTheSame(o: Int, n: Int) = old[o] == new[n]
        })
        records = list.toList()
        diff.dispatchUpdatesTo(this)
    }

    fun indexOfRecord(recordId: String): Int = records.indexOfFirst { it.id == recordId }

    fun appendRecords(list: List<MeetingRecord>) {
        val start = records.size
        records = records + list
        notifyItemRangeInserted(headerCount + start, list.size)
    }

    override fun getItemCount(): Int = headerCount + records.size

    override fun getItemViewType(position: Int): Int = if (position < headerCount) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == 1) return RowHolder(ItemMemoRecordBinding.inflate(inflater, parent, false))
        val view = inflater.inflate(R.layout.item_memo_history_header, parent, false)
        headerBinder?.invoke(view)
        return HeaderHolder(view)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder !is RowHolder) {
            headerRebinder?.invoke(holder.itemView)
            return
        }
        val r = records[position - headerCount]
        holder.binding.memoTitle.text = r.title
        holder.itemView.setOnClickListener { onRecordClick?.invoke(r) }
        holder.binding.memoTime.text =
            "${r.meetingStartTime.take(16)}  ${r.durationSeconds / 60}:${"%02d".format(r.durationSeconds % 60)}"
    }
}
