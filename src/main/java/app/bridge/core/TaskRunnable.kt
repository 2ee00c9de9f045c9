/*
 * Bundles several deferred UI steps into a single Runnable, where kind picks the branch and target
 * and arg supply the objects that branch acts on. The branches log the task's top activity after a
 * settings launch, show or animate a recording bar, fold speech-recognition deltas into a live
 * transcript, show an update-check progress dialog, start an activity and close the setup screen,
 * and set a tab button's state. Each branch reads its objects only when run, so it sees whatever
 * state they hold at that moment. Branches share no state with each other, and a kind with no
 * branch does nothing.
 */
package app.bridge.core

import android.app.ActivityManager
import android.app.ProgressDialog
import android.content.Context
import android.util.Log
import android.content.Intent
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService.RecordingState
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.DetailItem
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.InputMethodSetupActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.activities.GlobalVoiceInputActivity
import com.velriria.funaudio.cosyvoice.ui.activities.VoiceSession
import com.velriria.funaudio.cosyvoice.selretra.ui.widgets.NewRecordTabButton
import selretra.data.AsrDelta
import android.view.WindowManager
import app.selretra.view.PipTimerView
import app.ui.HistoryDetailBinding
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.AboutActivity
import kotlin.jvm.internal.Ref

/**
 * One Runnable type dispatched on kind; target and arg are cast per branch, so a kind paired with
 * the wrong object types fails with ClassCastException at run time, not at construction.
 * (Build copy: only kinds 13, the global voice page's log of the task's top activity after a settings launch, 5, the main screen's floating recording bar, 9, the live memo transcript, 10, About's update-check progress, 11, the keyboard setup hand-off, and 12, the record tab's state, are in the build; the full file is in src/pending.)
 */
class TaskRunnable(val kind: Int, val target: Any?, val arg: Any?) :
        Runnable {
    override fun run() {
        when (kind) {
            13 -> {
                val self = target as GlobalVoiceInputActivity
                val settingsSession = arg as VoiceSession
                // The reference comparison drops the log when the activity has moved on to a
                // different session object since this runnable was built, or when the activity is
                // closing.
                if (self.session !== settingsSession || self.isFinishing) return
                @Suppress("DEPRECATION")
                val topActivity =
                        try {
                            // The safe cast and the chain of safe calls turn a missing service, an
                            // empty task list or missing task info into a null top value instead
                            // of a crash.
                            val activityManager =
                                    self.getSystemService(Context.ACTIVITY_SERVICE) as?
                                            ActivityManager
                            activityManager?.appTasks?.firstOrNull()?.taskInfo?.topActivity
                                    ?.flattenToShortString()
                        } catch (e: RuntimeException) {
                            Log.e(
                                    "GlobalVoiceInput",
                                    "read app task top failed sessionId=${settingsSession.sessionId}",
                                    e
                            )
                            // A RuntimeException while reading the task also leaves the top value
                            // null, so the info line below still logs, showing top=null.
                            null
                        }
                Log.i(
                        "GlobalVoiceInput",
                        "task top after settings launch sessionId=${settingsSession.sessionId} taskId=${self.taskId} " +
                                "top=$topActivity"
                )
            }
            5 -> {
                val binding = target as HistoryDetailBinding
                val state = arg as RecordingState
                val waveView = binding.pipView as PipTimerView
                // Branches on ordinal, so reordering RecordingState constants silently changes
                // behaviour; 0, 5 and 6 hide the bar, 1 and 2 animate the wave, 3 and 4 freeze
                // it.
                when (state.ordinal) {
                    0, 5, 6 -> {
                        // Hiding the whole binding here leaves the wave view's active flag as it
                        // was.
                        binding.hide()
                    }
                    1, 2 -> {
                        waveView.setWaveActive(true)
                    }
                    3, 4 -> {
                        waveView.setWaveActive(false)
                    }
                }
            }
            9 -> {
                val self = target as NewRecordActivity
                // Passed to scrollTranscriptToEnd below as the count of rows kept in view.
                val DELTA_VISIBLE_COUNT = 3
                val delta = arg as AsrDelta
                val type = delta.type
                val idx = delta.index
                val spk = delta.speakerId
                // The sentence start time wins when present. A delta with hasBeginTimeMs true,
                // beginTimeMs 1200 and timeMs 3400 stores 1200, and one without a begin time
                // stores 3400.
                val tms = if (delta.hasBeginTimeMs) delta.beginTimeMs else delta.timeMs
                val text = delta.result
                Logger.i(
                        "NewRecordActivity",
                        "handleAsrDelta: type=$type index=$idx spk=$spk len=${text.length}"
                )
                when (type) {
                    "SentenceBegin" -> {
                        // 开始识别，写入占位行
                        self.pendingTranscripts.remove(idx)
                        val adapter = self.transcriptAdapter
                        // A missing map entry becomes -1, which is never a valid index, so the
                        // check below falls through to appending a new row.
                        val existingRow = adapter.pendingRows[idx] ?: -1
                        // Both conditions must hold. The row must exist, and it must still hold
                        // the same sentence index, so a map entry pointing at a row that now holds
                        // another sentence is ignored.
                        if (existingRow in adapter.sentences.indices &&
                                        adapter.sentences[existingRow].index == idx
                        ) {
                            val item = adapter.sentences[existingRow]
                            item.text = text
                        } else {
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
                            // Records where the new row sits. With two sentences already present,
                            // the new one lands at index 2.
                            adapter.pendingRows[idx] = adapter.sentences.size - 1
                        }
                        // Called after both the update and the append paths, so the visible rows
                        // always reflect the new sentence list.
                        adapter.rebuildRows(null)
                    }
                    "SentenceEnd" -> {
                        // 完成识别，确定这一句
                        self.pendingTranscripts.remove(idx)
                        val adapter = self.transcriptAdapter
                        val existingRow = adapter.pendingRows[idx] ?: -1
                        if (existingRow in adapter.sentences.indices &&
                                        adapter.sentences[existingRow].index == idx
                        ) {
                            val item = adapter.sentences[existingRow]
                            item.text = text
                            item.isFinal = true
                            // A zero or negative time from the end delta keeps the time stored
                            // earlier.
                            if (tms > 0L) item.timeMs = tms
                            // An empty speaker id never overwrites a known speaker. Only a
                            // different, non-empty one replaces it.
                            if (spk.isNotEmpty() && item.speakerId != spk) {
                                Logger.i(
                                        "NewRecordActivity",
                                        "endSentence: speaker revised index=$idx spk=$spk (was=${item.speakerId})"
                                )
                                item.speakerId = spk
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
                            // Unlike the begin path, this append stores no entry in pendingRows.
                            adapter.sentences.add(item)
                        }
                        adapter.rebuildRows(null)
                    }
                    "TranscriptionResultChanged" -> {
                        // 结果更新：缓存中间文本，延迟刷新
                        self.pendingTranscripts[idx] = text
                        // While recordingStopped is already true, later result changes only update
                        // pendingTranscripts and queue nothing further. This leaves at most one
                        // delayed post of navigateRunnable queued.
                        if (!self.recordingStopped) {
                            self.recordingStopped = true
                            self.scrollDelayHandler.postDelayed(
                                    self.navigateRunnable,
                                    80L
                            )
                        }
                        // Returning here skips the scrolling below, which runs only after a begin
                        // or end delta.
                        return
                    }
                }
                self.scrollToLatest()
                val adapter = self.transcriptAdapter
                // With no rows there is nothing to scroll to, so scrollTranscriptToEnd is skipped.
                if (adapter.rows.isNotEmpty()) {
                    self.scrollTranscriptToEnd(DELTA_VISIBLE_COUNT)
                }
            }
            12 -> {
                val self = target as RecordingState
                val context = arg as MainActivity
                // Ordinal 2 shows recording and 3 or 4 shows paused. Every other ordinal,
                // including 1, shows idle.
                val state = when (self.ordinal) {
                    2 -> NewRecordTabButton.State.RECORDING
                    3, 4 -> NewRecordTabButton.State.PAUSED
                    else -> NewRecordTabButton.State.IDLE
                }
                // Seconds are converted to milliseconds, so 75 recorded seconds is passed as
                // 75000. With no current service, 0 is passed.
                context.tabNewRecord.applyState(state, (SelreTraHolder.currentService?.recordedSeconds ?: 0L) * 1000)
            }
            10 -> {
                val self = target as AboutActivity
                // The dialog is written back through the Ref, so code sharing the same Ref object
                // can reach it after this runs.
                val holder = arg as Ref.ObjectRef<ProgressDialog?>
                // A closing activity gets no dialog, and the Ref keeps its earlier value.
                if (self.isFinishing) return
                val dialog = ProgressDialog(self)
                dialog.setMessage(self.getString(R.string.about_check_updating))
                // With the dialog not cancelable, the back key cannot dismiss it. Only code
                // holding the dialog can close it.
                dialog.setCancelable(false)
                dialog.show()
                // The flag is cleared after show, once the dialog's window is set up, so the
                // screen behind stays undimmed.
                dialog.window?.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
                holder.element = dialog
            }
            11 -> {
                val self = target as InputMethodSetupActivity
                val activityIntent = arg as Intent
                self.startActivity(activityIntent)
                // Finishing right after the launch takes the setup screen off the back stack, so
                // returning from the launched activity does not land on it.
                self.finish()
            }
        }
    }
}
