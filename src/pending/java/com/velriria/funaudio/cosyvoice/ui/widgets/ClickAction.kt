/*
 * Dispatches a click to one of nine branches selected by kind, casting target to the type that
 * branch expects, so a mismatched target throws ClassCastException. Kind 0 handles the voice
 * panel's toast button according to toastMode. It retries or transcribes a stored task through
 * VoiceInputManager with the wave view set to loading, or it hides the keyboard and opens network
 * settings or MainActivity. Kind 1 toggles the candidate expand panel, kinds 2 and 5 act once and
 * then latch a flag, and the remaining kinds forward the tap to a callback.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.content.Context
import android.content.Intent
import android.graphics.drawable.AnimatedImageDrawable
import android.os.Build
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import callbacks.ActivityListener
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.CandidateExpandPanel
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.PanelLayoutTask
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.CalendarTapListener
import haptic.HapticSettings
import java.util.Collections

        internal class ClickAction(
    val kind: Int,
    val target: Any) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> (target as InputPanelController).let {
                // The cast requires the panel root to be a RelativeLayout, even though it is only
                // used to play the tap haptic while HapticSettings.enabled is on.
                val overlay = it.panel.root as RelativeLayout
                if (HapticSettings.enabled) {
                    overlay.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }

                val ctx = it.context

                // Only the four listed modes act; any other mode reaches the empty else, and the
                // click then gives haptic feedback only.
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
                        // The retry is dropped silently while retryInFlight is set, or when an
                        // isRetrying gate exists and returns false.
                        if (it.retryInFlight) return@let
                        val retryGate = it.isRetrying
                        if (retryGate != null && !retryGate.invoke()) return@let
                        Logger.d("FunAudioIME", "btnToastAction retry: taskId=$taskId")
                        it.dismiss()
                        it.onRetryRequested(taskId)
                        it.hideAction?.invoke()
                        // waveView must be a SoundWaveView. It is put into LOADING before
                        // retryHistoryData starts, so progress shows while the request runs.
                        val wave = it.panel.waveView as SoundWaveView
                        wave.setState(SoundWaveView.State.LOADING)
                        VoiceInputManager.retryHistoryData(taskId)
                    }
                    PanelToastHelper.ToastMode.TRANSCRIBE -> {
                        val taskId = it.pendingOfflineTaskId
                        if (taskId.isNullOrEmpty()) {
                            Logger.w(
                                "FunAudioIME",
                                "btnToastAction transcribe: pendingOfflineTaskId is null"
                            )
                            return@let
                        }
                        Logger.d("FunAudioIME", "btnToastAction transcribe: taskId=$taskId")
                        // TRANSCRIBE uses pendingOfflineTaskId and clears it from the
                        // offline_transcribe_store preferences; apply() commits that removal
                        // asynchronously.
                        it.transcribeAction?.invoke()
                        val store = ctx.getSharedPreferences("offline_transcribe_store", Context.MODE_PRIVATE)
                        store.edit().remove("pending_offline_task_id").apply()
                        Logger.d("FunAudioIME", "OfflineTranscribeStore.clear")
                        it.dismiss()
                        it.onRetryRequested(taskId)
                        // The id is also stored as lastFailedTaskId, so a later RETRY toast reads
                        // this same id.
                        it.lastFailedTaskId = taskId
                        it.hideAction?.invoke()
                        // With no scrollCallback, the transcribing message is simply not shown.
                        // The string is taken from the locale-applied context.
                        it.scrollCallback?.showMessage(
                            LocaleManager.applyLocale(ctx).getString(R.string.offline_transcribing)
                        )
                        val wave = it.panel.waveView as SoundWaveView
                        wave.setState(SoundWaveView.State.LOADING)
                        VoiceInputManager.retryHistoryData(taskId)
                    }
                    PanelToastHelper.ToastMode.NETWORK_ERROR -> {
                        Logger.d("FunAudioIME", "btnToastAction: open network settings")
                        // dismissAction wins when it is set; otherwise the input method service,
                        // if found, hides itself with no flags.
                        val dismissAction = it.dismissAction
                        if (dismissAction != null) {
                            dismissAction.invoke()
                        } else {
                            val ime = it.findInputMethodService()
                            ime?.requestHideSelf(0)
                        }
                        try {
                            // FLAG_ACTIVITY_NEW_TASK lets the activity start from a context that
                            // may not be an Activity, which would otherwise throw.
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
                        // Resetting toastMode to NONE means a second click on the same button does
                        // nothing beyond haptics.
                        it.dismiss()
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
            1 -> (target as KeyboardContainerView).let {
                if (it.sharedTopBarHidden) {
                    it.onCandidateDismissListener?.run()
                } else {
                    val frame = it.keyboardFrame
                    if (frame != null) {
                        // The panel and its FrameLayout host are created on first use only and
                        // kept on the container for later toggles.
                        if (it.candidateExpandPanel == null) {
                            val fl = FrameLayout(it.context)
                            frame.addView(fl, FrameLayout.LayoutParams(-1, -1))
                            val panel = CandidateExpandPanel(it.context, fl)
                            panel.listener = ActivityListener(it)
                            // Load-more requests are forwarded, together with their view, to the
                            // container's onLoadMore.
                            panel.loadMoreHandler = { v: View -> it.onLoadMore(v) }
                            it.candidateExpandPanel = panel
                        }
                        val panel = it.candidateExpandPanel!!
                        // Each tap toggles the panel: an expanded panel collapses and its chevron
                        // turns down.
                        if (panel.expanded) {
                            panel.collapse()
                            it.candidateExpandBtn?.setImageResource(R.drawable.ic_chevron_down)
                        } else {
                            val initialCandidates = it.loadCandidates(0)
                            it.candidateBar?.visibility = View.GONE
                            panel.candidates = it.pendingCandidates ?: Collections.emptyList()
                            if (panel.expanded) {
                                panel.syncScrollState()
                            }
                            panel.expanded = true
                            panel.loadingMore = false
                            // loadedPage restarts at 0 to match the page loaded by
                            // loadCandidates(0) above.
                            panel.loadedPage = 0
                            panel.updateLayout()
                            panel.container.visibility = View.VISIBLE
                            val adapter = panel.gridAdapter
                            val items = adapter.items
                            // Clearing columnWidths together with items keeps stale widths from an
                            // earlier list out of the new layout. Widths are recomputed only when
                            // page 0 returned data.
                            items.clear()
                            adapter.columnWidths.clear()
                            if (initialCandidates != null) {
                                items.addAll(initialCandidates)
                                adapter.computeColumnWidths()
                            }
                            adapter.notifyDataSetChanged()
                            val recyclerView = panel.recyclerView
                            recyclerView.scrollToPosition(0)
                            panel.syncScrollState()
                            // Both layout tasks are posted, so they run on the UI thread after
                            // this click returns.
                            recyclerView.post(PanelLayoutTask(panel, 1))
                            recyclerView.post(PanelLayoutTask(panel, 2))
                            it.candidateExpandBtn?.setImageResource(R.drawable.ic_chevron_up)
                            it.selfDrawKeyboard?.visibility = View.GONE
                            // Opening the panel also hides the self-drawn keyboard, the T9 prefix
                            // and the backspace bubble, and clears any key bubble.
                            it.selfDrawT9Prefix?.visibility = View.GONE
                            it.backspaceBubble?.visibility = View.GONE
                            it.keyBubble?.clear()
                        }
                    }
                }
            }
            2 -> (target as AnswerView).let {
                // Only the first tap while hasCandidates is false does any work. It sets the flag,
                // refreshes, requests a layout and then posts a scroll-to-bottom task, so the
                // scroll runs after this click returns.
                if (!it.hasCandidates) {
                    it.hasCandidates = true
                    it.refresh()
                    it.requestLayout()
                    it.post(ScrollToBottomTask(it, 1))
                }
            }
            3 -> (target as QaSearchEntryGuidePillView).let {
                it.onTap?.invoke()
            }
            4 -> (target as CalendarTapListener).let {
                it.onTap()
            }
            5 -> (target as AnimatedImageLayout).let {
                // The started flag makes the dismissal happen once, and swipe_guide_shown is
                // written before the view removes itself from its parent. The API check is needed
                // because AnimatedImageDrawable exists only from API 28.
                if (!it.started) {
                    it.started = true
                    AppPreferences.getTutorialPrefs(it.context).edit().putBoolean("swipe_guide_shown", true).apply()
                    // Stop the animated drawable on API 28+
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        (it.drawable as? AnimatedImageDrawable)?.stop()
                    }
                    Logger.i("FunAudioIME", "swipeGuide: dismissed by user")
                    (it.parent as? ViewGroup)?.removeView(it)
                }
            }
            6 -> (target as VoiceButtonHelper).let {
                it.onPress?.invoke()
            }
            7 -> (target as VoiceInputPanelAction).let {
                // v!! throws if the listener is invoked with a null view. The haptic plays on the
                // clicked view, not on the target.
                val view = v!!
                if (HapticSettings.enabled) {
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                it.invoke()
            }
            else -> (target as WeeklyFunCard).let {
                it.onShareClickListener?.invoke()
            }
        }
    }
}
