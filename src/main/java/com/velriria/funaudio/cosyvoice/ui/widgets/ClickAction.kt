/*
 * Routes a click to the handler picked by the kind fixed at construction, casting target to the
 * type that branch needs. Kind 0 acts on the voice panel's toast button according to the
 * controller's current toastMode. It retries or transcribes a stored task through
 * VoiceInputManager, or hides the keyboard and opens network settings or MainActivity. Kinds 3 and
 * 4 forward the tap to a callback, and every other kind toggles the KeyboardContainerView's
 * candidate expand panel, which is built on first use.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.ViewGroup
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.FrameLayout
import callbacks.ActivityListener
import com.velriria.funaudio.cosyvoice.CandidateExpandPanel
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.PanelLayoutTask
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TaskHandler
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.CalendarTapListener
import haptics.HapticState
import java.util.Collections

        /**
         * Click listener that picks its work from kind; target must be the type that branch casts
         * to.
         * (Build copy: kind 0, the voice panel's toast action — retry of a failed task, the offline
         * transcription, network settings, re-login —, kind 1, the candidate bar's expand
         * control, kind 3, the voice Q&A entry pill, and kind 4, a title bar's calendar icon; the other kinds stay in the full file in src/pending.)
         */
        internal class ClickAction(
    val kind: Int,
    val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> (target as InputPanelController).let {
                val overlay = it.panel.root
                // The tap haptic plays on the panel's root view, and only while the global haptic
                // switch is on; the clicked view v is never used here.
                if (HapticState.isHapticEnabled) {
                    overlay.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                val ctx = it.context

                // Modes other than the four handled here, such as NONE, reach the empty else, so
                // the click then gives only haptic feedback.
                when (it.toastMode) {
                    PanelToastHelper.ToastMode.RETRY -> {
                        val taskId = it.lastFailedTaskId
                        if (taskId.isNullOrEmpty()) {
                            Logger.w(
                                "FunAudioIME",
                                "btnToastAction retry: lastFailedTaskId is null"
                            )
                            return@let
                        }
                        // Two more guards must pass before the retry starts: no result may be
                        // awaited, and the optional isRetrying gate, when set, must return true. A
                        // false gate drops the click without a log line.
                        if (it.awaitingResult) return@let
                        val retryGate = it.isRetrying
                        if (retryGate != null && !(retryGate.invoke() as Boolean)) return@let
                        Logger.d("FunAudioIME", "btnToastAction retry: taskId=$taskId")
                        it.hidePanel()
                        it.scheduleBindRetry(taskId)
                        it.hideAction?.invoke()
                        // Once the retried words are delivered, the failure's status line rests again.
                        it.secondaryTaskHandler = TaskHandler { it.panel.statusText.setText(R.string.voice_tap_to_speak) }
                        // retryHistoryData is called only after secondaryTaskHandler has been
                        // assigned, so the handler is already in place when the retried request
                        // starts.
                        VoiceInputManager.retryHistoryData(taskId)
                    }
                    PanelToastHelper.ToastMode.TRANSCRIBE -> {
                        // TRANSCRIBE reads pendingOfflineTaskId, not lastFailedTaskId. A null or
                        // empty id only logs a warning and changes nothing.
                        val taskId = it.pendingOfflineTaskId
                        if (taskId.isNullOrEmpty()) {
                            Logger.w(
                                "FunAudioIME",
                                "btnToastAction transcribe: pendingOfflineTaskId is null"
                            )
                            return@let
                        }
                        Logger.d("FunAudioIME", "btnToastAction transcribe: taskId=$taskId")
                        it.transcribeAction?.invoke()
                        // Removing pending_offline_task_id clears the stored offline task. apply()
                        // writes asynchronously, so the removal may not yet be on disk when the
                        // steps below run.
                        val store = ctx.getSharedPreferences("offline_transcribe_store", Context.MODE_PRIVATE)
                        store.edit().remove("pending_offline_task_id").apply()
                        Logger.d("FunAudioIME", "OfflineTranscribeStore.clear")
                        it.hidePanel()
                        it.scheduleBindRetry(taskId)
                        // Copying the id into lastFailedTaskId lets a later RETRY toast act on
                        // this same task.
                        it.lastFailedTaskId = taskId
                        it.hideAction?.invoke()
                        it.panel.statusText.text = LocaleManager.applyLocale(ctx).getString(R.string.offline_transcribing)
                        // Once the transcription's words (or none) are delivered, the status line rests again.
                        it.secondaryTaskHandler = TaskHandler { it.panel.statusText.setText(R.string.voice_tap_to_speak) }
                        VoiceInputManager.retryHistoryData(taskId)
                    }
                    PanelToastHelper.ToastMode.NETWORK_ERROR -> {
                        Logger.d("FunAudioIME", "btnToastAction: open network settings")
                        // The panel's dismissAction takes precedence when set. Only without it is
                        // the input method service looked up and asked to hide itself with no
                        // flags; if no service is found, nothing is hidden.
                        val dismissAction = it.dismissAction
                        if (dismissAction != null) {
                            dismissAction.invoke()
                        } else {
                            val ime = it.findInputMethodService()
                            ime?.requestHideSelf(0)
                        }
                        try {
                            // FLAG_ACTIVITY_NEW_TASK is needed because ctx need not be an
                            // Activity, and starting an activity from a non-Activity context
                            // without it throws.
                            val intent = Intent(Settings.ACTION_WIRELESS_SETTINGS).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            ctx.startActivity(intent)
                        } catch (e: Exception) {
                            Logger.w(
                                "FunAudioIME",
                                "btnToastAction: failed to open settings, cause=" + e.message
                            )
                            it.showStringRes(R.string.auth_open_settings_failed)
                        }
                    }
                    PanelToastHelper.ToastMode.AUTH_FAILED -> {
                        Logger.i("FunAudioIME", "btnToastAction: open MainActivity for relogin")
                        // The panel is hidden and toastMode is reset to NONE before leaving, so a
                        // later click on this button falls through to the empty else.
                        it.hidePanel()
                        it.toastMode = PanelToastHelper.ToastMode.NONE
                        val dismissAction = it.dismissAction
                        if (dismissAction != null) {
                            dismissAction.invoke()
                        } else {
                            val ime = it.findInputMethodService()
                            ime?.requestHideSelf(0)
                        }
                        try {
                            val intent = Intent(ctx, MainActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                            ctx.startActivity(intent)
                        } catch (e: Exception) {
                            Logger.w(
                                "FunAudioIME",
                                "btnToastAction: failed to open MainActivity for relogin, cause=" + e.message
                            )
                        }
                    }
                    else -> {}
                }
            }
            3 -> (target as QaSearchEntryGuidePillView).let {
                it.onTap?.invoke()
            }
            4 -> (target as CalendarTapListener).let {
                it.onTap()
            }
            else -> (target as KeyboardContainerView).let {
                // With the shared top bar hidden, the click only notifies
                // onCandidateDismissListener and leaves the expand panel untouched.
                if (it.sharedTopBarHidden) {
                    it.onCandidateDismissListener?.run()
                } else {
                    val frame = it.keyboardFrame
                    if (frame != null) {
                        // The panel is built once, inside a new FrameLayout child added to
                        // keyboardFrame. It is stored on the view so later clicks reuse it instead
                        // of stacking more layers.
                        if (it.candidateExpandPanel == null) {
                            val fl = FrameLayout(it.context)
                            frame.addView(fl, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                            val panel = CandidateExpandPanel(it.context, fl)
                            panel.listener = ActivityListener(it)
                            panel.loadMoreCallback = LoadMoreCallback(it)
                            it.candidateExpandPanel = panel
                        }
                        val panel = it.candidateExpandPanel!!
                        // Each click toggles the panel. An expanded panel is reset and its chevron
                        // is flipped back down.
                        if (panel.expanded) {
                            panel.reset()
                            it.candidateExpandBtn?.setImageResource(R.drawable.ic_chevron_down)
                        } else {
                            // Page 0 is loaded before the candidate bar is hidden. A null result
                            // leaves the grid empty after the clear below.
                            val initialCandidates = it.loadCandidates(0)
                            it.candidateBar?.visibility = View.GONE
                            panel.candidates = it.pendingCandidates ?: Collections.emptyList<String>()
                            if (panel.expanded) {
                                panel.renderCandidates()
                            }
                            panel.expanded = true
                            panel.loadingMore = false
                            panel.filterMode = 0
                            panel.updateTabStyles()
                            panel.parentLayout.visibility = View.VISIBLE
                            val adapter = panel.adapter
                            // Items and column widths are cleared together so widths computed for
                            // an earlier list are not reused. computeColumnWidths runs only when
                            // there are new items.
                            val items = adapter.items
                            items.clear()
                            adapter.widths.clear()
                            if (initialCandidates != null) {
                                items.addAll(initialCandidates)
                                adapter.computeColumnWidths()
                            }
                            adapter.notifyDataSetChanged()
                            val recyclerView = panel.recyclerView
                            recyclerView.scrollToPosition(0)
                            panel.renderCandidates()
                            // Both layout tasks are posted to the RecyclerView, so they run on the
                            // UI thread after this click handler returns.
                            recyclerView.post(PanelLayoutTask(panel, 1))
                            recyclerView.post(PanelLayoutTask(panel, 2))
                            it.candidateExpandBtn?.setImageResource(R.drawable.ic_chevron_up)
                            it.selfDrawKeyboard?.visibility = View.GONE
                        }
                    }
                }
            }
        }
    }
}
