/*
 * Runnable that carries one of many unrelated deferred tasks, picked by kind: web view scripts,
 * typefaces, window layout, a config service binder, a logging receiver, the recording screens,
 * the settings and update screens, config storage updates and list sheet sizing. Each branch casts
 * target and arg to the exact types it needs, so the kind chosen at construction fixes the
 * argument types, and a null passed where a branch casts to a non-null type throws on that cast.
 * Kinds 0 to 17 each have a branch. Any other kind runs arg under a ReleasableLock and then
 * releases it. The two-string constructor builds kind 14.
 */
package app.bridge.core

import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Build
import android.os.IBinder
import android.os.Parcel
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView
import androidx.window.layout.WindowLayoutInfo
import androidx.window.layout.adapter.sidecar.h_2
import selretra.data.AsrDelta
import com.alibaba.fastjson.JSON
import com.taobao.orange.j_2
import com.taobao.orange.m_2
import com.taobao.orange.n_2
import com.taobao.orange.t_2
import com.taobao.orange.x_2
import com.taobao.orange.v2.sync.BetaInfo
import com.taobao.tao.log.utils.TLogMultiProcessReceiver
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.DetailItem
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.SelreTraDetailActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.NewRecordTabButton
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.AboutActivity
import com.velriria.funaudio.cosyvoice.ui.InputMethodSetupActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import com.velriria.funaudio.cosyvoice.ui.activities.VoiceSession
import executor.ReleasableLock
import fonts.FontHolder
import app.ui.lists.HistoryListAdapter
import historyui.HistoryDetailBinding
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import kotlin.NoWhenBranchMatchedException
import kotlin.io.path.moveTo
import kotlin.jvm.internal.Ref
import monitor.Tracer
import orangeaidl.IOrangeBindService
import orangeaidl.OrangeBindServiceProxy
import orangeipc.ConfigCallbackStub
import orangelog.ConfigLogger
import orangelog.TraceFlag
import orangenet.RequestSender
import orangeupdate.NsUpdateBatch
import protoconfig.ProtoConfigFile
import app.config.ProtoConfigManager
import protoconfig.ProtoIndexFile
import app.records.RecordAdapter2
import waveview.WaveView

/**
 * One Runnable type dispatched on kind; target and arg are cast per branch, so a kind paired with
 * the wrong object types fails with ClassCastException at run time, not at construction.
 */
class TaskRunnable(val kind: Int, val target: Any?, val arg: Any?) :
        Runnable {
    override fun run() {
        when (kind) {
            // Kind 0 evaluates arg as JavaScript in the target's web view with no result callback,
            // so any value the script returns is dropped.
            0 -> {
                val self = target as WebContainerView
                val command = arg as String
                self.webView.evaluateJavascript(command, null)
            }
            // Kind 1 needs a non-null Typeface, since the cast here is not nullable.
            1 -> {
                val self = target as FontHolder
                val font = arg as Typeface
                self.applyTypeface(font)
            }
            2 -> {
                val self = target as h_2
                // A null arg throws at this cast before anything is forwarded.
                val info = arg as WindowLayoutInfo
                self.c.accept(info)
            }
            // Kind 3 registers a config callback over the given binder. Every failure, including a
            // remote exception read back from the reply, is caught as Throwable and only logged,
            // so this branch never throws.
            3 -> {
                val service = target as x_2
                val iBinder = arg as IBinder?
                try {
                    // A local binder of the same process is used directly; a remote one is wrapped
                    // in a proxy. A null binder yields null and the registration is skipped.
                    val remoteService: IOrangeBindService? = run {
                        if (iBinder == null) return@run null
                        val candidate =
                                iBinder.queryLocalInterface(
                                        "com.taobao.orange.aidl.IOrangeBindService"
                                )
                        if (candidate is IOrangeBindService) return@run candidate
                        OrangeBindServiceProxy().also { it.remote = iBinder }
                    }
                    if (remoteService != null) {
                        val mCb = service.a
                        val callback = ConfigCallbackStub(mCb.f)
                        // Each parcel is recycled in its own finally, so both go back to the pool
                        // even when the transaction or readException throws.
                        val dataParcel = Parcel.obtain()
                        try {
                            val replyParcel = Parcel.obtain()
                            try {
                                dataParcel.writeInterfaceToken(
                                        "com.taobao.orange.aidl.IOrangeBindService"
                                )
                                // The token goes in first because an AIDL stub checks it with
                                // enforceInterface before it reads anything else.
                                dataParcel.writeStrongBinder(callback)
                                // The binder itself carries the request, whether it is a
                                // same-process binder or a remote one.
                                // Transaction code 2 with the interface token and callback binder
                                // forms the request; readException rethrows any exception the
                                // remote side wrote into the reply.
                                iBinder!!.transact(2, dataParcel, replyParcel, 0)
                                replyParcel.readException()
                            } finally {
                                replyParcel.recycle()
                            }
                        } finally {
                            dataParcel.recycle()
                        }
                    }
                } catch (e: Throwable) {
                    ConfigLogger.warn(
                            "OrangeConfigImpl",
                            "mBindChannelConnection setRemoteService exception $e"
                    )
                }
            }
            4 -> {
                val self = target as TLogMultiProcessReceiver
                // Kind 4 accepts a null arg, and the receiver and intent go unchanged to the
                // static helper.
                val requestIntent = arg as Intent?
                TLogMultiProcessReceiver.a(self, requestIntent)
            }
            // Kind 5 mirrors a recording state onto the history detail screen; timerView must be a
            // WaveView, or the cast throws before any state is checked.
            5 -> {
                val binding = target as HistoryDetailBinding
                val state = arg as RecordingState
                val waveView = binding.timerView as WaveView
                // Branches on ordinal, so reordering RecordingState constants silently changes
                // behaviour; 0, 5 and 6 stop the binding, 1 and 2 animate the wave, 3 and 4 freeze
                // it.
                when (state.ordinal) {
                    0, 5, 6 -> {
                        binding.stop()
                    }
                    1, 2 -> {
                        waveView.setWaveActive(true)
                    }
                    // Any ordinal above 6 falls past this case to the throw.
                    3, 4 -> {
                        waveView.setWaveActive(false)
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
            }
            // Kind 6 shows a popup after a post, and arg is compared by identity with the
            // activity's current popupWindow.
            6 -> {
                val self = target as SelreTraDetailActivity
                val popup = arg as PopupWindow
                // Runs posted, so the activity may already be going away; also only shows the
                // popup if it is still the current one, dropping stale requests.
                if (self.isFinishing || self.isDestroyed) return
                if (self.popupWindow === popup) {
                    // Coordinates 0,0 with NO_GRAVITY place the popup at the top-left corner of
                    // the content root's window.
                    popup.showAtLocation(self.binding.contentRoot, Gravity.NO_GRAVITY, 0, 0)
                }
            }
            7 -> {
                val self = target as SelreTraDetailActivity
                // Kind 7 reads only the bottomMargin of these FrameLayout params.
                val searchParams = arg as FrameLayout.LayoutParams
                // Nothing to position once search has ended. The cursor offset is the search
                // margin plus the bottom bar height, e.g. 16 + 120 = 136 px.
                if (!self.isSearching) return
                val bottomMargin =
                        searchParams.bottomMargin +
                                (self.binding.bottomBar as LinearLayout).height
                // When there is no search fragment, nothing happens.
                self.getSearchFragment()?.setCursor(bottomMargin)
            }
            // Kind 8 is a timeout fallback for leaving picture-in-picture, and arg is only a
            // reason string written to the logs.
            8 -> {
                val self = target as NewRecordActivity
                val timedOut = arg as String
                // A pending flag cleared elsewhere cancels this fallback. Outside
                // picture-in-picture it navigates immediately; inside it only logs and leaves the
                // user to expand the window.
                if (!self.pipExitPending) return
                // isInPipMode is read when the timeout fires, so the outcome depends on the window
                // mode at that moment.
                if (!self.isInPipMode) {
                    Logger.w(
                            "NewRecordActivity",
                            "pipExitFallback: cause=timeout_error action=navigate reason=$timedOut"
                    )
                    // The flag is cleared before navigating, so a second run of this fallback
                    // exits at the check above.
                    self.pipExitPending = false
                    self.navigateToDetail()
                } else {
                    Logger.w(
                            "NewRecordActivity",
                            "pipExitFallback: cause=timeout_error action=wait_for_user_expand reason=$timedOut"
                    )
                }
            }
            // Kind 9 applies one live recognition delta to the new-record transcript. A begin
            // delta adds or reuses a provisional row, an end delta makes it final, and a change
            // delta only caches text and schedules a deferred refresh.
            9 -> {
                val self = target as NewRecordActivity
                // This count is passed to scrollTranscriptToEnd after begin and end deltas and
                // after unknown types.
                val DELTA_VISIBLE_COUNT = 3
                val delta = arg as AsrDelta
                val type = delta.type
                val idx = delta.index
                val spk = delta.speakerId
                // Prefer the sentence start time when present, otherwise the delta's own time.
                val tms = if (delta.hasBeginTimeMs) delta.beginTimeMs else delta.timeMs
                val text = delta.result
                // The log records only the text length, not the text itself.
                Logger.i(
                        "NewRecordActivity",
                        "handleAsrDelta: type=$type index=$idx spk=$spk len=${text.length}"
                )
                when (type) {
                    "SentenceBegin" -> {
                        // 开始识别，写入占位行
                        self.pendingTranscripts.remove(idx)
                        // The cached intermediate text for this index has just been dropped, so
                        // the begin text is what the row shows.
                        val adapter = self.transcriptAdapter
                        // pendingRows maps sentence index to row; the row is reused only if it is
                        // still in range and still holds the same index, since the list may have
                        // been rebuilt or shifted.
                        val existingRow = adapter.pendingRows[idx] ?: -1
                        // Example: pendingRows maps 7 to row 2 and sentences[2].index is 7, so row
                        // 2's text is replaced. If row 2 now holds index 9, or the list has only
                        // two rows, a new provisional row is appended instead. A missing entry
                        // gives -1, which is never a valid row.
                        if (existingRow in adapter.sentences.indices &&
                                        adapter.sentences[existingRow].index == idx
                        ) {
                            val item = adapter.sentences[existingRow]
                            // Reusing the row changes only its text; its final flag, speaker and
                            // time stay as they were.
                            item.text = text
                        } else {
                            // A new row starts as not final and takes its speaker and time from
                            // this delta, an empty string, and the adapter's current rebuildCount.
                            val item = DetailItem(
                                    idx,
                                    text,
                                    false,
                                    spk,
                                    tms,
                                    "",
                                    adapter.rebuildCount
                            )
                            adapter.sentences.add(item)
                            // Only begin rows are recorded in pendingRows; an end with no prior
                            // begin appends a final row without registering it.
                            adapter.pendingRows[idx] = adapter.sentences.size - 1
                        }
                        // Rows are rebuilt after every begin, even when only the text of an
                        // existing row changed.
                        adapter.rebuildRows(null)
                    }
                    "SentenceEnd" -> {
                        // 完成识别，确定这一句
                        self.pendingTranscripts.remove(idx)
                        val adapter = self.transcriptAdapter
                        // An end finds its row the same way a begin does, through pendingRows plus
                        // an index check.
                        val existingRow = adapter.pendingRows[idx] ?: -1
                        if (existingRow in adapter.sentences.indices &&
                                        adapter.sentences[existingRow].index == idx
                        ) {
                            val item = adapter.sentences[existingRow]
                            // The text is replaced even when the final result is empty.
                            item.text = text
                            // The reused row becomes final, but its pendingRows entry is kept.
                            item.isFinal = true
                            // A zero or negative end time keeps the time set at begin; a non-empty
                            // speaker overrides the earlier guess.
                            if (tms > 0L) item.timeMs = tms
                            if (spk.isNotEmpty() && item.speaker != spk) {
                                Logger.i(
                                        "NewRecordActivity",
                                        "endSentence: speaker revised index=$idx spk=$spk (was=${item.speaker})"
                                )
                                item.speaker = spk
                            }
                        } else {
                            val item = DetailItem(
                                    idx,
                                    text,
                                    true,
                                    spk,
                                    tms,
                                    "",
                                    adapter.rebuildCount
                            )
                            adapter.sentences.add(item)
                        }
                        adapter.rebuildRows(null)
                    }
                    "TranscriptionResultChanged" -> {
                        // 结果更新：缓存中间文本，延迟刷新
                        self.pendingTranscripts[idx] = text
                        // Intermediate text is cached and the refresh coalesced: only the first
                        // change schedules the 80 ms runnable until the flag is reset. Returning
                        // skips the scroll below.
                        if (!self.recordingStopped) {
                            self.recordingStopped = true
                            // While the flag stays set, later changes only update the cache; for
                            // example, three changes in 50 ms post one refresh.
                            self.scrollDelayHandler.postDelayed(
                                    self.navigateRunnable,
                                    80L
                            )
                        }
                        return
                    }
                }
                // Unknown delta types also reach here and just scroll.
                self.scrollToLatest()
                val adapter = self.transcriptAdapter
                // scrollToLatest always runs, while the end scroll runs only when the adapter has
                // rows.
                if (adapter.rows.isNotEmpty()) {
                    self.scrollTranscriptToEnd(DELTA_VISIBLE_COUNT)
                }
            }
            // Kind 10 shows a non-cancelable update-check progress dialog and stores it in the Ref
            // holder the caller passed in.
            10 -> {
                val self = target as AboutActivity
                val holder = arg as Ref.ObjectRef<ProgressDialog?>
                // No dialog is shown over a finishing activity; holder then keeps its previous
                // value, which may be null.
                if (self.isFinishing) return
                val dialog = ProgressDialog(self)
                dialog.setMessage(self.getString(R.string.about_check_updating))
                dialog.setCancelable(false)
                dialog.show()
                // Dimming is cleared after show because the window exists only then.
                dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                // The holder is set only after show, so it is left unchanged if show throws.
                holder.element = dialog
            }
            11 -> {
                val self = target as InputMethodSetupActivity
                val activityIntent = arg as Intent
                // If startActivity throws, for example because no activity matches the intent,
                // finish is skipped.
                self.startActivity(activityIntent)
                // The target activity is started first so this one is finished only after the
                // hand-off.
                self.finish()
            }
            // Kind 12 shows a recording state on the main screen's new-record tab; here target is
            // the state and arg the activity.
            12 -> {
                val self = target as RecordingState
                val context = arg as MainActivity
                // Maps by ordinal: 2 is recording, 3 and 4 paused, every other state idle. Elapsed
                // time falls back to 0 with no active memo.
                val state = when (self.ordinal) {
                    // Ordinal 2 is the only recording state here, whereas kind 5 animates the wave
                    // for ordinals 1 and 2 alike.
                    2 -> NewRecordTabButton.State.RECORDING
                    3, 4 -> NewRecordTabButton.State.PAUSED
                    else -> NewRecordTabButton.State.IDLE
                }
                // The elapsed time comes from the active memo's timeMs even when the state maps to
                // IDLE.
                context.tabNewRecord.applyState(state, SelreTraHolder.activeMemo?.timeMs ?: 0L)
            }
            // Kind 13 logs which activity is on top of the app's first task after settings were
            // opened, and changes no state.
            13 -> {
                val self = target as GlobalVoiceInputActivity
                // Only the current session object passes the check below; an equal but distinct
                // session is rejected because the comparison is by identity.
                val settingsSession = arg as VoiceSession
                // Ignores callbacks from a superseded session or a finishing activity.
                if (self.session !== settingsSession || self.finishing) return
                @Suppress("DEPRECATION")
                val topActivity =
                        try {
                            // The as? cast turns a missing or unexpected service into null instead
                            // of throwing.
                            val activityManager =
                                    self.getSystemService(Context.ACTIVITY_SERVICE) as?
                                            ActivityManager
                            // Any missing step in the chain gives null; a RuntimeException from
                            // the system service is logged and also gives null, so the log below
                            // always runs.
                            activityManager?.appTasks?.firstOrNull()?.taskInfo?.topActivity
                                    ?.flattenToShortString()
                        } catch (e: RuntimeException) {
                            Log.e(
                                    "GlobalVoiceInput",
                                    "read app task top failed sessionId=${settingsSession.sessionId}",
                                    e
                            )
                            null
                        }
                Log.i(
                        "GlobalVoiceInput",
                        "task top after settings launch sessionId=${settingsSession.sessionId} taskId=${self.taskId} " +
                                "top=$topActivity"
                )
            }
            // Kind 14 picks its path from a shared value and passes the request's result, cast to
            // String, with true to RequestSender.handleResponse; a non-string result throws on the
            // cast.
            14 -> {
                val method = target as String
                val url = arg as String
                RequestSender.handleResponse(
                        j_2(
                                        if (n_2.u == 0) "/checkUpdate" else "/checkProbe",
                                        url,
                                        method
                                )
                                .x() as
                                String,
                        true
                )
            }
            // Kind 15 writes a config update batch to local storage, stamps beta index data and
            // settles beta state. It then rewrites the storage files when the store asks for a
            // reorder and logs timings throughout.
            15 -> {
                val self = target as ProtoConfigManager
                val nsUpdateBatch = arg as NsUpdateBatch
                // reorderCost stays 0 unless a reorder was needed.
                var reorderCost = 0L
                ConfigLogger.info("V2.ProtoConfigManager", "Proto updateLocalStorage start")
                val startTs = System.currentTimeMillis()
                var result = false
                try {
                    // If applyUpdate throws, result stays false and the catch below only logs it;
                    // the finally block, the reorder and the report still run.
                    result = self.applyUpdate(nsUpdateBatch)
                    // Index version and environment data are written only for a successful beta
                    // batch.
                    if (nsUpdateBatch.beta && result) {
                        // The index version comes from the batch, so the indexVersion in the final
                        // log matches what was written here.
                        val indexFile = self.indexFile
                        val indexVersion = nsUpdateBatch.indexVersion
                        // prepareWrite is called before the first write to the index file's fields
                        // and buffer.
                        indexFile.prepareWrite()
                        indexFile.indexVersion = indexVersion
                        // The version is written both to the field and directly to the mapped
                        // buffer at byte offset 12; SDK level likewise goes to offset 36. These
                        // offsets must match the index file layout.
                        indexFile.buffer.putLong(12, indexVersion)
                        t_2.c(SwitchRunnable(20, indexFile))
                        m_2.w.C()
                        // Environment data is written only when the batch also sets saveEnvInfo.
                        if (nsUpdateBatch.saveEnvInfo) {
                            val sdkInt = Build.VERSION.SDK_INT
                            self.indexFile.sdkInt = sdkInt
                            self.indexFile.buffer.putInt(36, sdkInt)
                            val envIndexFile = self.indexFile
                            // The app version goes to both the field and saveAppVersion, like the
                            // index version above.
                            envIndexFile.appVersion = n_2.j
                            envIndexFile.saveAppVersion(envIndexFile.appVersion)
                        }
                    }
                } catch (e: Exception) {
                    ConfigLogger.error("V2.ProtoConfigManager", "updateLocalStorage", e)
                } finally {
                    // Runs on success or failure: a beta batch always resets beta state and drains
                    // queued BetaInfo entries, logging each as invalid; a non-beta batch hands its
                    // payload on instead.
                    if (nsUpdateBatch.beta) {
                        // 重置 beta 状态，并清空待处理的 betaInfo 队列
                        val center = m_2.w
                        center.n = 0
                        center.o = null
                        center.m.set(false)
                        // The pending queue is polled until it is empty, and a null poll result is
                        // skipped.
                        while (!center.p.isEmpty()) {
                            // Each polled entry is logged twice: first a field check, then the
                            // entry serialised as JSON.
                            val info = center.p.poll() as BetaInfo?
                            if (info != null) {
                                ConfigLogger.warn(
                                        "V2.BetaInfo",
                                        "checkValid",
                                        "name",
                                        null,
                                        "cdn",
                                        null,
                                        "resourceId",
                                        null,
                                        "version",
                                        0L
                                )
                                if (!TextUtils.isEmpty(null) && !TextUtils.isEmpty(null)) {
                                    TextUtils.isEmpty(null)
                                }
                                ConfigLogger.warn(
                                        "V2.ConfigCenter",
                                        "betaUpdateConfigsV2 betaInfo invalid",
                                        "betaInfo",
                                        JSON.toJSONString(info)
                                )
                            }
                        }
                    } else {
                        // A non-beta batch's payload is handed on even when applyUpdate failed or
                        // threw, because this sits in finally.
                        m_2.w.w(nsUpdateBatch.payload)
                    }
                }
                // The end time is taken after the finally block, so the config update cost covers
                // applying the batch, the beta writes and the beta cleanup.
                val updateEndTs = System.currentTimeMillis()
                // Read after the update, since applying the batch can mark the store as needing a
                // reorder.
                val needReorderFile = self.persistentStore.needReorder
                if (needReorderFile) {
                    // 将所有命名空间的 KV 重写到临时文件，成功后替换原文件
                    val namespaces = self.namespaces
                    ConfigLogger.info("V2.ProtoConfigManager", "Proto reorderFile start")
                    val reorderStartTs = System.currentTimeMillis()
                    // The rewrite starts from fresh temporary index and config files, with an
                    // empty namespace table and a write offset of 0.
                    val tmpIndex = ProtoIndexFile("proto_index_tmp")
                    tmpIndex.nsTable = ConcurrentHashMap()
                    // needReorder is cleared on the new config file, so it starts without a
                    // pending reorder.
                    val tmpConfigs = ProtoConfigFile("proto_config_tmp")
                    tmpConfigs.needReorder = false
                    tmpConfigs.writeOffset = 0
                    var reorderSuccess: Boolean
                    try {
                        // Capacity failure aborts the rewrite before any namespace is copied.
                        tmpIndex.checkNsTableCapacity(namespaces.size)
                        reorderSuccess = true
                    } catch (e: Exception) {
                        ConfigLogger.error(
                                "V2.ProtoConfigManager",
                                "reorderFile checkNsTableCapacity",
                                e,
                                "nsSize",
                                namespaces.size
                        )
                        reorderSuccess = false
                    }
                    // Namespaces are copied one by one, and the loop stops at the next namespace
                    // once reorderSuccess turns false.
                    for (namespace in namespaces.keys) {
                        if (!reorderSuccess) break
                        val kvManager = namespaces[namespace]
                        if (kvManager == null) {
                            ConfigLogger.warn(
                                    "V2.ProtoConfigManager",
                                    "[LOGICAL ERR] reorderFile NamespaceKVManager null",
                                    "namespace",
                                    namespace
                            )
                        } else {
                            // Both copies are attempted even after secondary fails, because the
                            // first term is evaluated before and-ing; a null manager is logged but
                            // does not fail the reorder.
                            reorderSuccess =
                                    ProtoConfigManager.writeKV2Tmp(
                                            tmpIndex, tmpConfigs, namespace, kvManager.secondary, 1
                                    ) and reorderSuccess and
                                            // Within each namespace, the secondary copy is written
                                            // to the temporary files before the primary one.
                                            ProtoConfigManager.writeKV2Tmp(
                                                    tmpIndex, tmpConfigs, namespace, kvManager.primary, 0
                                            )
                        }
                    }
                    // On failure the temporary files are cleared and the live files stay
                    // untouched.
                    if (!reorderSuccess) {
                        ConfigLogger.warn(
                                "V2.ProtoConfigManager",
                                "[LOGICAL ERR] reorderFile writeKV2Tmp",
                                "reorderSuccess",
                                reorderSuccess
                        )
                        // A failure while clearing is logged and swallowed rather than thrown.
                        try {
                            tmpIndex.clearFile()
                            tmpConfigs.clearFile()
                        } catch (e: Exception) {
                            ConfigLogger.error("V2.ProtoConfigManager", "reorderFile fail clearFile fail", e)
                        }
                    } else {
                        // Files are released before the moves so the mapped files can be replaced;
                        // ATOMIC_MOVE with REPLACE_EXISTING swaps each file in one step or throws.
                        // If the second move fails, the index has already been replaced.
                        try {
                            // All four files are freed with the same argument before either move.
                            tmpIndex.freeFile(3)
                            tmpConfigs.freeFile(3)
                            self.indexFile.freeFile(3)
                            self.persistentStore.freeFile(3)
                            tmpIndex.file.toPath().moveTo(
                                    self.indexFile.file.toPath(),
                                    StandardCopyOption.REPLACE_EXISTING,
                                    StandardCopyOption.ATOMIC_MOVE
                            )
                            // The config move runs only after the index move succeeded.
                            tmpConfigs.file.toPath().moveTo(
                                    self.persistentStore.file.toPath(),
                                    StandardCopyOption.REPLACE_EXISTING,
                                    StandardCopyOption.ATOMIC_MOVE
                            )
                            // The temporary objects take over the live names only after both moves
                            // succeed.
                            self.indexFile = tmpIndex
                            // Each temporary object is renamed right after it is installed on
                            // self.
                            tmpIndex.name = "proto_index"
                            self.persistentStore = tmpConfigs
                            tmpConfigs.name = "proto_configs"
                        } catch (e: Exception) {
                            // On any exception here, self keeps its original file objects and the
                            // temporary ones are not renamed.
                            ConfigLogger.error("V2.ProtoConfigManager", "reorderFile freeFile", e)
                        }
                        // Only the path where every namespace copied reaches this timing log.
                        if (ConfigLogger.isLoggable(2)) {
                            ConfigLogger.info(
                                    "V2.ProtoConfigManager",
                                    "Proto reorderFile end",
                                    "cost(ms)",
                                    System.currentTimeMillis() - reorderStartTs,
                                    "reorderSuccess",
                                    reorderSuccess
                            )
                        }
                    }
                }
                // For example, a start at 1000, an update end at 1040 and a finish at 1100 give a
                // config cost of 40 ms and a reorder cost of 60 ms.
                val configUpdateCost = updateEndTs - startTs
                if (needReorderFile) {
                    // Reorder time is measured from the end of the update, so it includes the
                    // failed-cleanup path too.
                    reorderCost = System.currentTimeMillis() - updateEndTs
                }
                if (TraceFlag.enabled) {
                    // Tracing runs only when TraceFlag.enabled is set, with prepare called before
                    // report.
                    TraceFlag.prepare()
                    Tracer.report()
                }
                // This record is logged at warn level on every run, with result false if the
                // update threw.
                ConfigLogger.warn(
                        "V2.ProtoConfigManager",
                        "[PROCESS RECORD] updateLocalStorage",
                        "successful?",
                        result,
                        "indexVersion",
                        nsUpdateBatch.indexVersion,
                        "cost(ms)",
                        configUpdateCost,
                        "reorderCost(ms)",
                        reorderCost
                )
                // The store is released afterwards; a failure here is logged rather than thrown.
                try {
                    // This uses a different argument from the reorder step, and if the reorder
                    // installed new files it frees the new store.
                    self.persistentStore.freeFile(2)
                } catch (e: Exception) {
                    ConfigLogger.error("V2.ProtoConfigManager", "updateLocalStorage freeFile", e)
                }
            }
            // Kind 16 stretches a sheet item to fill the space under the header rows, with a
            // minimum height.
            16 -> {
                // target may be any ViewHolder; only its itemView is resized.
                val sheetView = (target as RecyclerView.ViewHolder).itemView
                val adapter = arg as RecordAdapter2
                // A holder that is not attached to a RecyclerView is skipped, as in kind 17.
                val rv = sheetView.parent as? RecyclerView ?: return
                var headerH = 0
                for (i in 0 until adapter.headerCount) {
                    // Each header position adds the height of the item view found through rv.I, or
                    // 0 when that is null.
                    headerH += rv.I(i)?.itemView?.height ?: 0
                }
                val dm = rv.resources.displayMetrics
                // The sheet is at least 260 dp (e.g. 780 px at density 3); otherwise it fills the
                // space left under the headers and above bottom padding.
                val defaultSheetH = (dm.density * 260).toInt()
                // Example at density 2: a 900 px list with 60 px bottom padding and 500 px of
                // headers leaves 340 px, which is below the 520 px minimum, so the sheet is 520 px
                // tall.
                val available = rv.height - rv.paddingBottom - headerH
                val targetH = if (available >= defaultSheetH) available else defaultSheetH
                val lp = sheetView.layoutParams
                // Layout params are reassigned only on change, avoiding a needless relayout.
                if (lp.height != targetH) {
                    lp.height = targetH
                    sheetView.layoutParams = lp
                }
            }
            // Kind 17 sizes the sheet exactly as kind 16 does, but reads headerCount from a
            // HistoryListAdapter.
            17 -> {
                val sheetView = (target as RecyclerView.ViewHolder).itemView
                val adapter = arg as HistoryListAdapter
                // A detached holder has no RecyclerView parent and is skipped.
                val rv = sheetView.parent as? RecyclerView ?: return
                var headerH = 0
                for (i in 0 until adapter.headerCount) {
                    headerH += rv.I(i)?.itemView?.height ?: 0
                }
                val dm = rv.resources.displayMetrics
                val defaultSheetH = (dm.density * 260).toInt()
                val available = rv.height - rv.paddingBottom - headerH
                // A negative available height, from headers taller than the list, also falls back
                // to the 260 dp minimum.
                val targetH = if (available >= defaultSheetH) available else defaultSheetH
                val lp = sheetView.layoutParams
                if (lp.height != targetH) {
                    lp.height = targetH
                    sheetView.layoutParams = lp
                }
            }
            else -> {
                // Any kind outside 0..17 falls here, so target must be a ReleasableLock and arg a
                // Runnable; release runs in finally so the lock is freed even when cmd throws.
                val self = target as ReleasableLock
                val cmd = arg as Runnable
                try {
                    // Any exception from cmd still propagates once the lock is released.
                    cmd.run()
                } finally {
                    // The lock is released exactly once per run, whether cmd returns or throws.
                    self.release()
                }
            }
        }
    }

    /**
     * Note the swap: url arrives first but is stored as arg, and method is stored as target,
     * matching how branch 14 casts them.
     */
    constructor(
        url: String,
        method: String,
    ) : this(14, method, url)
}
