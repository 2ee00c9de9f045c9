/*
 * Runs one deferred action chosen by kind, with arg1 and arg2 cast to the types that branch
 * expects. A kind that matches no branch does nothing. A wrong argument type fails with a
 * ClassCastException only when the task runs. The branches cover ending a latency run when
 * authentication is lost, logout, sidebar symbol refresh, a batched editor flush, the result page
 * action, history merging, an auto-hotword undo toast, and running a runnable before restoring the
 * engine listener.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.SystemClock
import android.view.View
import app.input.TextEditor
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFunction
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import com.velriria.funaudio.cosyvoice.ui.widgets.ViewActionRunnable

/**
 * A Runnable that runs one of several deferred tasks, chosen by [kind],
 * using the two captured arguments [arg1] and [arg2].
 */
class TaskRunnable(val kind: Int, val arg1: Any?, val arg2: Any?) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val diag = arg1 as ServerLatencyService
                val tracker = diag.runner
                val newState = arg2 as AccountManager.AccountState?
                val authChanged = newState != AccountManager.AccountState.AUTHENTICATED
                // Nothing happens unless a latency run is active.
                if (tracker.state.running) {
                    // While still authenticated, a passing authCheck leaves the active run
                    // untouched.
                    if (!authChanged && tracker.authCheck() as Boolean) {
                        return
                    }
                    // A pending attempt has its policy invoked and is recorded as an auth_lost
                    // dispatch before the run is finished.
                    val attempt = tracker.pendingAttempt
                    if (attempt != null) {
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
                    tracker.finishRun("auth_lost")
                }
                return
            }
            1 -> {
                val logoutLock = AccountLogoutCoordinator.logoutInProgress
                AccountLogoutCoordinator.logout(arg1 as Context, arg2 as FragmentFunction)
                return
            }
            8 -> {
                // Each registered listener is updated on its own, so several keyboards can refresh
                // in a single run.
                for (sub in T9SidebarSymbols.listeners) {
                    val svc = sub.service
                    // Listeners whose service has no keyboard are skipped.
                    val container = svc.keyboardContainer ?: continue
                    val type = arg1 as SidebarSymbolType?
                    val symbols = arg2 as List<String>
                    // PINYIN symbols are applied only in T9 mode while the T9 prefix view is
                    // visible. Any other type, null included, is applied only in NUMBER mode.
                    if (type == SidebarSymbolType.PINYIN) {
                        if (svc.inputMode == InputMode.T9) {
                            if (container.selfDrawT9Prefix?.visibility == View.VISIBLE) {
                                Logger.i("FunAudioIME", "sidebar symbols refreshed: type=pinyin count=" + symbols.size)
                                container.setCandidates(symbols, true)
                            }
                        }
                    } else {
                        if (svc.inputMode == InputMode.NUMBER) {
                            Logger.i("FunAudioIME", "sidebar symbols refreshed: type=number count=" + symbols.size)
                            container.setCandidates(symbols, true)
                        }
                    }
                }
                return
            }
            9 -> {
                val flushTask = arg2 as Runnable
                val targetQueue = arg1 as TextEditor
                // The raised depth marks the flush as one batch. The finally block restores the
                // depth and runs pending work even if flushTask throws.
                targetQueue.batchDepth++
                try {
                    flushTask.run()
                } finally {
                    targetQueue.batchDepth--
                    targetQueue.runPending()
                }
                return
            }
            5 -> {
                // The action runs first; then the event is reported and the result page is closed
                // with reason action.
                val bar = arg1 as ResultSwitchPageHost
                (arg2 as ViewActionRunnable).run()
                FunAudioInputMethodService.reportEvent("keyboard_result_switch_action", emptyMap<String, String>())
                bar.service.closeResultPage("action")
                return
            }
            6 -> {
                val taskIds = arg1 as Array<String?>?
                val rc = HistoryManager.mergeRound(taskIds, arg2 as String?)
                // A null taskIds array is logged as a count of 0.
                Logger.i("FunAudioIME", "HistoryMerge: mergeRound rc=" + rc + " taskIdCount=" + (if (taskIds != null) taskIds.size else 0))
                return
            }
            7 -> {
                val handler = arg1 as AutoHotwordResultHandler
                val svc = handler.service
                val undoLabel = svc.getString(R.string.event_auto_hotword_undo_label)
                val token = arg2 as String?
                val action = CandidateClickActions(1, svc)
                // The undo toast is shown with reason limit and a CandidateClickActions of kind 1
                // bound to the service.
                svc.showAutoHotwordToast(token, undoLabel, action, "limit")
                return
            }
            12 -> {
                // The runnable is optional, but the engine listener is restored either way.
                val r = arg1 as Runnable?
                if (r != null) {
                    r.run()
                }
                (arg2 as FunAudioInputMethodService).engineListener.restore()
                return
            }
        }
    }
}
