/*
 * Handles taps on one result-switch bar button, picking the behaviour from the fixed action index
 * given at construction. The four behaviours are: close the result page, run the editor's own
 * action, smart-organize the committed segment (or undo the last organize), or toggle whether the
 * viewed record is locked. Every branch reaches the ResultSwitchPageHost through toolbar.host and
 * stops without effect when it is absent. Organize and lock state lives on the
 * ResultSwitchController, so a tap only records state and starts work. Organize replies come back
 * through onOrganizeResult or a ResultDispatcher, and the lock switch runs later as a
 * DeferredAction on ioExecutor.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.HapticFeedbackConstants
import android.view.View
import app.dispatch.ActionDispatcher
import com.velriria.funaudio.cosyvoice.ActionKeyboardUtils
import com.velriria.funaudio.cosyvoice.DeferredAction
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ResultDispatcher
import com.velriria.funaudio.cosyvoice.ResultSwitchController
import com.velriria.funaudio.cosyvoice.ResultSwitchPageHost
import com.velriria.funaudio.cosyvoice.TaskRunnable
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import haptics.HapticState
import java.lang.ref.WeakReference

/**
 * 结果切换栏按钮点击 —— 按 [action] 索引分派到 4 个具体动作。
 *
 *   - 0：关闭结果页
 *   - 1：执行编辑器自带动作（搜索/发送/…）
 *   - 2：智能整理当前结果；再点一次 = 撤销，替换回原位
 *   - 其余：在「跟随」与「锁定当前查看记录」之间切换
 *
 * Build copy: without the document and selection scopes of smart organize; the whole file is in
 * src/pending.
 */
class ResultActionClickListener(val toolbar: ResultSwitchBar, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Each branch assigns host through an unchecked cast of toolbar.host. A host of any other
        // type throws ClassCastException instead of returning.
        var host: ResultSwitchPageHost
        when (action) {
            0 -> {
                // Haptic feedback fires before any check, so the tap is felt even when the branch
                // then does nothing.
                if (HapticState.isHapticEnabled) {
                    toolbar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                host = (toolbar.host ?: return) as ResultSwitchPageHost
                host.service.closeResultPage("back")
            }

            2 -> {
                if (HapticState.isHapticEnabled) {
                    toolbar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                host = (toolbar.host ?: return) as ResultSwitchPageHost
                val ui: ResultSwitchController? = host.service.resultSwitchController
                // Without a controller or an organize view the tap is ignored. The organizeView!!
                // dereferences below depend on this check.
                if (ui == null || ui.organizeView == null) {
                    return
                }
                val handler = ui.mainHandler
                val timeoutRunnable = ui.timeoutRunnable
                val resultStore = ui.resultCache
                val displayState = ui.displayState
                val controller = ui.controller

                // 片段范围：整理本次提交到编辑器的文本
                val taskId = displayState.session.note
                // canOrganize receives the session's task id, the panel-completed flag and
                // resultDelivered. When it refuses, the organize view is only refreshed and no
                // toast is shown.
                if (!ResultSwitchController.canOrganize(taskId, controller.isPanelCompleted, displayState.resultDelivered)) {
                    Logger.w("FunAudioIME", "result switch organize: skip, cause=no_completed_record taskId=" + taskId)
                    ui.updateOrganizeView()
                    return
                }
                // A non-negative organizeRequestId marks a request in flight. Further taps return
                // here for as long as it stays non-negative.
                if (ui.organizeRequestId >= 0) {
                    return
                }
                val context = ui.editorSnapshot
                // If the editor no longer matches the commit snapshot, the result page closes with
                // reason anchor_lost instead of organizing or undoing.
                if (!context.matchesEditor()) {
                    Logger.w("FunAudioIME", "result switch organize: skip, cause=commit_context_invalid taskId=" + taskId)
                    val service = controller.service
                    service.closeResultPage("anchor_lost")
                    return
                }
                // A tap while already organized is an undo. It proceeds only when the editor text
                // equals organizedText, and then replaceCommitted writes organizedResult back. Any
                // mismatch or null just clears the state as stale.
                if (ui.isCurrentOrganized) {
                    val editorText = context.text
                    if (ui.organizedResult == null || editorText == null || editorText != ui.organizedText) {
                        Logger.w("FunAudioIME", "result switch organize: undo skipped, cause=organized_text_not_on_screen taskId=" + taskId)
                        ui.resetOrganized("stale")
                        ui.refreshOptions()
                        return
                    }
                    ui.cancelTranslate()
                    ui.organizeView!!.setPending(null)
                    // Only a successful replacement resets the organized state, re-shows the
                    // current displayed type and reports the undo. When replaceCommitted returns
                    // false, nothing else here changes.
                    if (ui.replaceCommitted("organize_undo", ui.organizedResult)) {
                        ui.resetOrganized("undo")
                        displayState.switchDisplayedResult(displayState.displayedType)
                        ui.refreshOptions()
                        controller.reportSmartOrganizeResult("undo")
                    }
                    return
                }
                val text = context.text
                // Whitespace-only text counts as empty and is reported as a failed organize.
                if (text == null || text.trim().isEmpty()) {
                    Logger.e("FunAudioIME", "result switch organize: failed, cause=empty_source taskId=" + taskId)
                    ui.organizeView!!.showToast(R.string.toast_organize_failed)
                    controller.reportSmartOrganizeResult("failed")
                    return
                }
                val maxLen = VoiceInputManager.getOrganizeMaxInputLength()
                // A maxLen of zero or less disables the limit. With maxLen 500, a 501-character
                // text gets the too-long toast, and no request id is taken.
                if (maxLen > 0 && text.length > maxLen) {
                    Logger.w("FunAudioIME", "result switch organize: skip, cause=too_long scope=segment taskId=" + taskId + " inputLen=" + text.length)
                    ui.organizeView!!.showToast(R.string.toast_organize_too_long)
                    controller.reportSmartOrganizeResult("too_long")
                    return
                }
                // Any running translation is cancelled and the pending marker cleared before the
                // new request is recorded.
                ui.cancelTranslate()
                ui.organizeView!!.setPending(null)

                // The request id, task id, source text and start time are stored before the cache
                // lookup. This way onOrganizeResult sees the same state on a cache hit as on the
                // asynchronous path.
                val requestId = VoiceInputManager.nextTranslateRequestId()
                ui.organizeRequestId = requestId
                ui.organizeTaskId = taskId
                ui.sourceText = text
                ui.requestStartTime = android.os.SystemClock.elapsedRealtime()

                val cached = resultStore.findCached(0, text)
                // A cache hit returns before the timeout is posted, so the timeout is armed only
                // on a miss.
                if (cached != null) {
                    Logger.i("FunAudioIME",
                            "result switch organize: from=idle to=pending reason=cache_hit scope=segment requestId=" + requestId + " taskId=" + taskId + " inputLen=" + text.length)
                    ui.onOrganizeResult(0, requestId, cached)
                    return
                }
                // The timeout runnable is queued to run 30 seconds later on the controller's main
                // handler.
                handler.postDelayed(timeoutRunnable, 30000L)
                Logger.i("FunAudioIME",
                        "result switch organize: from=idle to=pending reason=tap requestId=" + requestId + " taskId=" + taskId + " inputLen=" + text.length)
                ui.updateOrganizeView()
                // The reply is handed to a ResultDispatcher bound to ui; onClick does not wait for
                // it.
                VoiceInputManager.organizeTextAsync(requestId, text, ResultDispatcher(ui, 1))
                return
            }

            1 -> {
                // This button gives no haptic feedback and is inert while actionView is disabled.
                if (!toolbar.actionView.isEnabled) {
                    return
                }
                host = (toolbar.host ?: return) as ResultSwitchPageHost
                // The completion runnables nest. The TaskRunnable passed to sendEditorAction wraps
                // the UiActionRunnable, which wraps the TaskRunnable on host, which wraps the
                // ViewActionRunnable on toolbar. A missing voicePanel, listener or service drops
                // the tap without running any of them.
                val onDone1 = ViewActionRunnable(toolbar, 1)
                val controller = host.service.voicePanel
                if (controller != null) {
                    val onDone0 = TaskRunnable(5, host, onDone1)
                    val bridge = controller.voiceInputListener
                    if (bridge != null) {
                        val onDone = UiActionRunnable(8, onDone0, controller)
                        // The service comes from the dispatcher's WeakReference, and once that is
                        // cleared the action is skipped. A listener that is not an
                        // ActionDispatcher makes the cast throw.
                        val service = ((bridge as ActionDispatcher).target as WeakReference<*>).get() as FunAudioInputMethodService?
                        if (service != null) {
                            val editorInfo = service.currentInputEditorInfo
                            // 没有编辑器信息时按默认动作处理
                            ActionDispatcher.sendEditorAction(
                                service,
                                if (editorInfo == null) 1 else ActionKeyboardUtils.resolveEditorAction(service, editorInfo.imeOptions),
                                TaskRunnable(12, onDone, service),
                            )
                        }
                    }
                }
            }

            else -> {
                // run is inline, so each return inside this block leaves onClick itself.
                run {
                    if (HapticState.isHapticEnabled) {
                        toolbar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    }
                    host = (toolbar.host ?: return) as ResultSwitchPageHost
                    val currentUi: ResultSwitchController = host.service.resultSwitchController ?: return
                    if (currentUi.organizeView == null) {
                        return
                    }
                    val displayState = currentUi.displayState
                    val taskId = displayState.session.note
                    // This uses the same completion gate as organize, but a refusal refreshes the
                    // option buttons instead of the organize view.
                    if (!ResultSwitchController.canOrganize(taskId, currentUi.controller.isPanelCompleted, displayState.resultDelivered)) {
                        Logger.w("FunAudioIME", "result switch focus: skip, cause=no_completed_record taskId=" + taskId)
                        currentUi.updateOptionsButtons()
                        return
                    }
                    // While this task is already the locked one, taps are ignored. The background
                    // switch is therefore queued at most once until lockedTaskId changes.
                    if (taskId == currentUi.lockedTaskId) {
                        return
                    }
                    // Tapping the record already selected means unfollow. Any other record means
                    // follow, which needs non-empty content.
                    val isFollowing = taskId == currentUi.selectedTaskId
                    var sourceText = ""
                    if (!isFollowing) {
                        val editorText = currentUi.editorSnapshot.text
                        val type = displayState.displayedType
                        if (type != null) {
                            val session = displayState.session
                            // The record text is chosen by displayedType, and any other type
                            // leaves sourceText empty. Example: type asr, asrText hello, and
                            // editor text hello world yields sourceText hello world with
                            // contentLen 11, because non-blank editor text replaces it below.
                            when (type) {
                                "translation" -> {
                                    val content = session.translationText
                                    if (content != null) {
                                        sourceText = content
                                    }
                                }
                                "polish" -> {
                                    val content = session.polishText
                                    if (content != null) {
                                        sourceText = content
                                    }
                                }
                                "asr" -> {
                                    val content = session.asrText
                                    if (content != null) {
                                        sourceText = content
                                    }
                                }
                                "rewrite" -> {
                                    val content = session.rewriteText
                                    if (content != null) {
                                        sourceText = content
                                    }
                                }
                            }
                        }
                        // 编辑器里的文本优先于结果记录
                        if (!ResultSwitchController.isBlank(editorText)) {
                            sourceText = editorText!!
                        }
                    }
                    // Unfollow skips this check because its sourceText stays empty.
                    if (!isFollowing && sourceText.trim().isEmpty()) {
                        Logger.e("FunAudioIME", "result switch focus: failed, cause=empty_content taskId=" + taskId)
                        currentUi.organizeView!!.showToast(R.string.toast_focus_empty)
                        val statsData = HashMap<String, String>()
                        statsData.put("result", "failed")
                        FunAudioInputMethodService.reportEvent("keyboard_result_switch_focus_todo", statsData)
                        return
                    }
                    // 记录锁定的任务，切换本身在后台执行
                    currentUi.lockedTaskId = taskId
                    currentUi.lastSwitchTime = android.os.SystemClock.elapsedRealtime()
                    Logger.i("FunAudioIME", "result switch focus: from=" + (if (isFollowing) "followed" else "unfollowed") + " to=pending reason=tap action=" + (if (isFollowing) "unfollow" else "follow") + " taskId=" + taskId + " contentLen=" + sourceText.length)
                    // updateOptionsButtons runs after lockedTaskId is set, so it already sees the
                    // new lock.
                    currentUi.updateOptionsButtons()
                    val task = DeferredAction(currentUi, isFollowing, taskId, sourceText)
                    FunAudioInputMethodService.ioExecutor.execute(task)
                }
            }
        }
    }
}
