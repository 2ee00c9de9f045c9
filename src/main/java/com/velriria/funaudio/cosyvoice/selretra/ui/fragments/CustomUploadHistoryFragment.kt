/*
 * Merges two sources of upload rows into one MemoRecordAdapter: local placeholders made when an
 * upload starts, and the engine's upload-type records fetched by loadRecords. Files come from the
 * system picker or from SharedHolder, and all of them go through uploadFile. Helper classes
 * (UploadTaskCallback, AudioUploadListener, SummaryDoneCallback, FilePickerCallback) call back
 * into the public fields and methods. The maps that link upload URL, placeholder path and record
 * id are therefore shared state, and pruneSyncedLocals reads them after each successful reload.
 * Placeholders always sit above server records.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.databinding.FragmentUploadHistoryBinding
import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes
import com.velriria.funaudio.cosyvoice.selretra.SelreTraBulkDeleteHelper
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine
import com.velriria.funaudio.cosyvoice.selretra.SharedHolder
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.BaseFragment
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import selretra.data.MeetingRecord

/**
 * The History tab's list of uploaded audio files: a picked file is copied, uploaded and handed to
 * the memo engine as an offline task; its row shows at once (a local placeholder) and the record
 * with its transcription replaces it once the engine has created it.
 */
class CustomUploadHistoryFragment : BaseFragment() {
    var recyclerView: RecyclerView? = null
    val adapter = MemoRecordAdapter()
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())
    /** Placeholders of files still uploading; their id is the local file path. */
    val localRecords = ArrayList<MeetingRecord>()
    /** The engine's upload records, newest first. */
    var serverRecords: List<MeetingRecord> = emptyList()
    /** Uploaded file URL to the local path of its placeholder. */
    val localToRecordId = HashMap<String, String>()
    /** Uploaded file URL to the record id the offline task created. */
    @JvmField
    val audioUrlByKey = HashMap<String, String>()
    /** Uploaded file URL to the record whose transcription is retried. */
    val retryRecordIds = HashMap<String, String>()
    /** Record id to the handle of its event listener. */
    @JvmField
    val taskIds = LinkedHashMap<String, Long>()
    private var emptyText: View? = null
    /**
     * Registered as a field initializer so it exists before the fragment reaches STARTED, as
     * registerForActivityResult requires.
     */
    private val pickerLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), FilePickerCallback(this))

    override fun getPageName(): String = "custom_upload_history"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SelreTraEngine.setOfflineCallbacks(UploadTaskCallback(this))
        SelreTraEngine.registerSummaryDone(this, SummaryDoneCallback(this))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val b = FragmentUploadHistoryBinding.inflate(inflater, container, false)
        b.recyclerView.layoutManager = LinearLayoutManager(inflater.context)
        b.recyclerView.adapter = adapter
        // The cast assumes the adapter only hands back MeetingRecord items.
        adapter.onRecordClick = { openDetail(it as MeetingRecord) }
        b.uploadButton.setOnClickListener(UploadHistoryClickListener(this, 0))
        b.emptyText.setOnClickListener(UploadHistoryClickListener(this, 1))
        recyclerView = b.recyclerView
        emptyText = b.emptyText
        // The History menu's "clear all uploads", once confirmed.
        childFragmentManager.setFragmentResultListener("request_clear_all_uploads", viewLifecycleOwner) { _, result ->
            if (result.getString("result_action") == "confirm") clearAllUploads()
        }
        // Shows any placeholders kept from before this view right away; loadRecords then fills in
        // the engine's list asynchronously.
        refreshList()
        loadRecords()
        return b.root
    }

    override fun onResume() {
        super.onResume()
        // Skipped while hidden, so a hidden tab does not take the listener from the visible one.
        if (!isHidden) SelreTraEngine.registerSummaryDone(this, SummaryDoneCallback(this))
        // A file picked on the Home tab waits here for the upload tab.
        SharedHolder.sharedInstance?.let {
            // Cleared before uploading, so a later resume cannot upload the same file twice.
            SharedHolder.sharedInstance = null
            uploadFile(it.filePath, it.title, true)
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // The engine tells one summary-done listener: the list on screen takes it back.
        if (!hidden) SelreTraEngine.registerSummaryDone(this, SummaryDoneCallback(this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Only the views are released. The fragment and its lists survive, so refreshList must
        // cope with a null emptyText.
        recyclerView = null
        emptyText = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistered only here, so the listener stays registered while the fragment has no view.
        SelreTraEngine.unregisterSummaryDone(this)
    }

    fun openFilePicker() {
        pickerLauncher.launch(
            Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("audio/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, AudioMimeTypes.SUPPORTED_MIME_TYPES)
        )
    }

    /** Copies the picked file to the upload folder, then uploads it. */
    suspend fun handleFileSelected(title: String, uri: Uri, displayName: String) {
        // Throws if the fragment is no longer attached when this runs.
        val context = requireContext()
        val file = withContext(Dispatchers.IO) { AudioMimeTypes.copyUriToTempFile(context, uri, displayName) }
        if (file == null) {
            ToastUtils.show(context, R.string.upload_file_copy_failed, null, ToastUtils.Style.ERROR)
            return
        }
        Logger.i("CustomUploadHistFrag", "$title selected: $displayName")
        uploadFile(file.absolutePath, displayName, true)
    }

    /** Shows the file's placeholder and uploads it; the temp copy is deleted once uploaded. */
    fun uploadFile(path: String, fileName: String, deleteSource: Boolean) {
        val now = System.currentTimeMillis()
        // The placeholder's id is the local path, which removeLocalRecord and pruneSyncedLocals
        // match on. Index 0 puts the newest upload first.
        localRecords.add(0, MeetingRecord(path, fileName, "", 2, "", "", 0, 1, now))
        refreshList()
        // Returns right after handing the file to the engine; the outcome arrives later on
        // AudioUploadListener.
        SelreTraEngine.uploadAudioFile(path, AudioUploadListener(this, path, fileName, deleteSource, path))
    }

    fun loadRecords() {
        // Asks for up to PAGE_SIZE (50) upload-type records, starting from an empty first
        // argument. Results are posted to the main thread before any list is touched.
        SelreTraEngine.queryRecordListStreaming("", PAGE_SIZE, QUERY_TYPE_UPLOAD) { code, records, _, _, _ ->
            mainHandler.post {
                // On failure the previous serverRecords stay, and the list is still redrawn.
                if (code != 0) {
                    Logger.w("CustomUploadHistFrag", "queryRecordList failed cause=engine resultCode=$code")
                } else {
                    serverRecords = records
                    // Pruning runs only after a successful load, so placeholders survive a failed
                    // query.
                    pruneSyncedLocals(this)
                }
                refreshList()
            }
        }
    }

    /** Deletes every upload record, a few at a time, then reloads the list. */
    fun clearAllUploads() {
        val activity = activity ?: return
        // The helper reports how many deletions failed. The list is reloaded whether or not any
        // failed.
        SelreTraBulkDeleteHelper.run(QUERY_TYPE_UPLOAD, activity) { _, fail ->
            if (fail == 0) {
                ToastUtils.showResourceText(activity, R.string.history_clear_all_uploads_done, ToastUtils.Style.SUCCESS)
            } else {
                ToastUtils.showMessage(activity, activity.getString(R.string.history_clear_all_uploads_failed, fail), style = ToastUtils.Style.ERROR)
            }
            // isAdded skips the reload if the fragment left its activity during the deletes.
            if (isAdded) loadRecords()
        }
    }

    fun removeLocalRecord(localPath: String) {
        localRecords.removeAll(StringMatchPredicate(localPath, 2))
        refreshList()
    }

    fun refreshList() {
        // The plus operator builds a new list, with placeholders first, on every refresh.
        adapter.setRecords(localRecords + serverRecords)
        // The empty text shows only when the adapter ends up with no rows from either list.
        emptyText?.visibility = if (adapter.records.isEmpty()) View.VISIBLE else View.GONE
    }

    private fun openDetail(record: MeetingRecord) {
        // A placeholder has no record yet.
        if (localRecords.contains(record)) return
        startActivity(
            Intent(requireContext(), SelreTraDetailActivity::class.java)
                .putExtra(SelreTraDetailActivity.EXTRA_RECORD_ID, record.id)
                .putExtra(SelreTraDetailActivity.EXTRA_TITLE, record.title)
                .putExtra(SelreTraDetailActivity.EXTRA_PAGE_SOURCE, "custom_upload_history")
        )
    }

    companion object {
        /**
         * Only the first 50 upload records are listed; this class requests no further page.
         */
        const val PAGE_SIZE = 50
        /** Query mask of uploaded files. */
        const val QUERY_TYPE_UPLOAD = 2
        /** Reloads after an offline task is done, while its summary may still be written. */
        @JvmField
        val retryDelays = longArrayOf(1000L, 3000L, 6000L)

        /** Drops the placeholders whose upload now stands in the engine's list as a record. */
        @JvmStatic
        fun pruneSyncedLocals(fragment: CustomUploadHistoryFragment) {
            // Example: placeholder /cache/a.m4a was uploaded to URL u, so localToRecordId[u] is
            // /cache/a.m4a and audioUrlByKey[u] is r7. Once a reload returns record r7, u leaves
            // localToRecordId and the placeholder /cache/a.m4a is removed.
            val ids = fragment.serverRecords.map { it.id }.toSet()
            // A URL with no record id yet gives null, which is never in ids, so its placeholder
            // stays.
            val synced = fragment.localToRecordId.filterKeys { fragment.audioUrlByKey[it] in ids }
            // Iterates the filtered copy, so removing from localToRecordId inside the loop does
            // not disturb the iteration.
            for ((url, localPath) in synced) {
                fragment.localToRecordId.remove(url)
                fragment.localRecords.removeAll(StringMatchPredicate(localPath, 2))
            }
        }
    }
}
