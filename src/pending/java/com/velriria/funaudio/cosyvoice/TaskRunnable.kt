/*
 * Bundles many unrelated deferred actions into one Runnable so that any of them can be run later
 * with two untyped arguments. Each branch casts the arguments to the types it expects, does its
 * work and returns. The branches cover closing a latency run when authentication is lost, logout,
 * environment switching, voice panel state updates, editor capture, shortcut actions, history
 * merges, hotword toasts, sidebar symbols, batched queue flushes, voice result dispatch, session
 * restore and memo resumption. Instances hold no state beyond kind and the two arguments; all
 * other state lives in the objects passed in.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.SystemClock
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFunction
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.widgets.ViewActionRunnable
import com.velriria.funaudio.cosyvoice.ui.widgets.VoiceInputPanel.PanelState
import queue.ActionQueue

/**
 * A Runnable that runs one of several deferred tasks, chosen by [kind],
 * using the two captured arguments [arg1] and [arg2].
 */
class TaskRunnable(val kind: Int, val arg1: Any?, val arg2: Any?) : Runnable {
    /**
     * The integer kind picks the branch; each branch casts arg1 and arg2 to fixed types, so a
     * caller passing the wrong kind or argument types gets a ClassCastException here.
     */
    override fun run() {
        when (kind) {
            0 -> {
                // Kind 0 takes the latency service as arg1 and the new account state as arg2, and
                // the state may be null.
                val diag = arg1 as ServerLatencyService
                val tracker = diag.runner
                val newState = arg2 as AccountManager.AccountState?
                val authChanged = newState != AccountManager.AccountState.AUTHENTICATED
                // Nothing happens unless the tracker's run is active.
                if (tracker.state.running) {
                    // While still authenticated, a passing authCheck leaves the active run
                    // untouched.
                    if (!authChanged && tracker.authCheck() as Boolean) {
                        return
                    }
                    val attempt = tracker.pendingAttempt
                    if (attempt != null) {
                        // The current attempt is cancelled and recorded as an auth failure before
                        // the run is finalized, so its result is logged once with reason
                        // "auth_lost".
                        attempt.policy.invoke()
                        ServerLatencyTracker.recordDispatch(
                            tracker,
                            attempt,
                            null,
                            "auth_lost",
                            true,
                            "auth",
                            SystemClock.elapsedRealtime()
                        )
                    }
                    // This runs whether or not an attempt was pending, so a run with no attempt is
                    // still closed with reason "auth_lost".
                    tracker.finishRun("auth_lost")
                }
                return
            }
            1 -> {
                val logoutLock = AccountLogoutCoordinator.logoutInProgress
                // Both arguments are passed through as nullable values.
                AccountLogoutCoordinator.logout(arg1 as Context?, arg2 as FragmentFunction?)
                return
            }
            2 -> {
                val envSwitchLock = EnvSwitcher.ALLOWED_ENVS
                val context = arg1 as Context?
                EnvSwitcher.switchEnvironment(context!!, arg2 as String?)
                return
            }
            3 -> {
                val bridge = arg1 as ServiceCallbackBridge
                val svc = bridge.service
                val panel = svc.voicePanel
                // Without a voice panel the update is dropped. Ordinals above 2 do nothing either
                // way.
                if (panel != null) {
                    val current = panel.getCurrentPanelState()
                    val update = arg2 as VoiceSessionCoordinator.PanelStateUpdate
                    // The update is matched by ordinal, so reordering PanelStateUpdate entries
                    // changes which branch runs.
                    when (update.ordinal) {
                        0 -> {
                            // applyPanelState is called only when the state would actually change,
                            // so repeated IDLE updates are no-ops.
                            if (current != PanelState.IDLE) {
                                svc.applyPanelState(PanelState.IDLE)
                            }
                            return
                        }
                        1 -> {
                            // Every recording variant, including the long-press ones, counts as
                            // already recording, so a long-press state is not overwritten by plain
                            // RECORDING.
                            if (current != PanelState.RECORDING && current != PanelState.LONG_PRESS_RECORDING && current != PanelState.LONG_PRESS_TRANSLATION && current != PanelState.LONG_PRESS_LOCK && current != PanelState.LONG_PRESS_CANCEL) {
                                svc.applyPanelState(PanelState.RECORDING)
                            }
                            return
                        }
                        2 -> {
                            // COMPLETED and UNDO are later than PROCESSING, so the panel is never
                            // moved back to PROCESSING from them.
                            if (current != PanelState.PROCESSING && current != PanelState.COMPLETED && current != PanelState.UNDO) {
                                svc.applyPanelState(PanelState.PROCESSING)
                            }
                            return
                        }
                        else -> {}
                    }
                }
                return
            }
            4 -> {
                val bridge = arg1 as ServiceCallbackBridge
                val service = bridge.service
                val session = service.voiceSession
                if (session != null) {
                    // A null arg2 clears the captured editor state. When there is no session the
                    // value is discarded.
                    session.captureEditorState = arg2 as String?
                }
                return
            }
            5 -> {
                val bar = arg1 as ShortcutBarSync
                (arg2 as ViewActionRunnable).run()
                // The action runs first, then the click is tracked and the result page closed with
                // reason "action".
                FunAudioInputMethodService.trackClickPosition("keyboard_result_switch_action")
                bar.service.closeResultPage("action")
                return
            }
            6 -> {
                // A null id array is passed to mergeRound as is.
                val taskIds = arg1 as Array<String?>?
                val rc = HistoryManager.mergeRound(taskIds, arg2 as String?)
                // A null id array is logged as a count of 0.
                Logger.i("FunAudioIME", "HistoryMerge: mergeRound rc=" + rc + " taskIdCount=" + (if (taskIds != null) taskIds.size else 0))
                return
            }
            7 -> {
                val handler = arg1 as AutoHotwordResultHandler
                FunAudioInputMethodService.ioExecutor
                val svc = handler.service
                val undoLabel = svc.getString(R.string.event_auto_hotword_undo_label)
                val token = arg2 as String?
                val action = CandidateClickActions(1, svc)
                // The toast gets the token from arg2, the localized undo label, the candidate
                // action built with the service, and the reason "limit".
                svc.showAutoHotwordToast(token, undoLabel, action, "limit")
                return
            }
            8 -> {
                // Every registered listener is visited, and each one receives the same type and
                // symbol list.
                for (sub in T9SidebarSymbols.listeners) {
                    val svc = sub.service
                    // Listeners whose service has no voice panel are skipped.
                    val panel = svc.voicePanel ?: continue
                    val type = arg1 as SidebarSymbolType?
                    val symbols = arg2 as MutableList<String?>
                    // For example, a non-pinyin type that arrives while the keyboard is in T9 mode
                    // is ignored, and a pinyin list is ignored while the sidebar is hidden.
                    if (type == SidebarSymbolType.PINYIN) {
                        if (svc.inputMode == InputMode.T9) {
                            // For pinyin, symbols refresh only in T9 mode and only while the
                            // sidebar is visible; every other type refreshes only in NUMBER mode.
                            if (panel.getKeyboardContainerView().sidebarVisible) {
                                Logger.i("FunAudioIME", "sidebar symbols refreshed: type=pinyin count=" + symbols.size)
                                panel.getKeyboardContainerView().updateSidebarSymbols(symbols, true)
                            }
                        }
                    } else {
                        if (svc.inputMode == InputMode.NUMBER) {
                            Logger.i("FunAudioIME", "sidebar symbols refreshed: type=number count=" + symbols.size)
                            panel.getKeyboardContainerView().updateSidebarSymbols(symbols, true)
                        }
                    }
                }
                return
            }
            9 -> {
                val flushTask = arg2 as Runnable
                // A queue already inside a batch is nested one level deeper, and runPending is
                // still called after each inner flush.
                val targetQueue = arg1 as ActionQueue
                // Raising batchDepth holds back queued actions while flushTask runs; the finally
                // block lowers it and drains pending actions even if flushTask throws.
                targetQueue.batchDepth++
                try {
                    flushTask.run()
                } finally {
                    targetQueue.batchDepth--
                    targetQueue.runPending()
                }
                return
            }
            10 -> {
                val voiceHandler = arg1 as VoiceInputManager
                // Kinds 10 and 11 only forward arg2 to the voice manager, and both accept a null
                // value.
                val result = arg2 as VoiceSession?
                voiceHandler.dispatchResultTimeout(result)
                return
            }
            11 -> {
                val voiceHandler2 = arg1 as VoiceInputManager
                val imageResult = arg2 as String?
                voiceHandler2.dispatchSendImage(imageResult)
                return
            }
            12 -> {
                // The optional callback runs first and the session is restored after it.
                // voiceSession!! throws if the service has no session at that point.
                val r = arg1 as Runnable?
                if (r != null) {
                    r.run()
                }
                (arg2 as FunAudioInputMethodService).voiceSession!!.restore()
                return
            }
            else -> {
                // Any kind not listed above lands here: the paused memo is released and recording
                // resumes, and the log shows the session age in milliseconds.
                VoiceCoordinator.releasePausedMemo()
                // The age is elapsedRealtime minus startedAt. For example, 12500 − 10000 gives
                // sessionAgeMs=2500.
                Logger.i("VoiceCoordinator", "memo state: from=paused to=resuming reason=voice_complete sessionId=" + (arg1 as MemoSession).session.sessionId + " sessionAgeMs=" + (SystemClock.elapsedRealtime() - (arg1 as MemoSession).session.startedAt))
                val memo = arg2 as SelreTraService
                memo.resumeRecording()
                return
            }
        }
    }
}
