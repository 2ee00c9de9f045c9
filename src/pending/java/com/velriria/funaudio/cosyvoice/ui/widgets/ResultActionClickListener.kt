/*
 * Handles taps on one result-switch bar button by its fixed action index: close the result page,
 * run the editor's own action, smart-organize text or undo the last organize, or toggle locking
 * the viewed record. The organize button follows VoiceInputManager's organize scope. Scope 1
 * organizes the current selection, or the text window around the cursor when nothing is selected.
 * Any other value organizes the segment committed for the session. Two private readers turn the
 * InputConnection's extracted text, or up to 8192 characters on each side of the cursor, into
 * OrganizeSelection and OrganizeWindow values. Request state lives on ResultSwitchController, and
 * the lock switch runs as a DeferredAction on backgroundExecutor.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

import android.view.HapticFeedbackConstants
import android.view.View
import android.view.inputmethod.ExtractedTextRequest
import com.velriria.funaudio.cosyvoice.DeferredAction
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.OrganizeWindow
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ResultDispatcher
import com.velriria.funaudio.cosyvoice.ResultSwitchController
import com.velriria.funaudio.cosyvoice.ShortcutBarSync
import com.velriria.funaudio.cosyvoice.TaskRunnable
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.keyboard.ActionKeyboardUtils
import dispatch.ImeBridgeImpl
import haptic.HapticSettings
import app.input.TextEditor
import selection.OrganizeSelection
import java.lang.ref.WeakReference

/**
 * 结果切换栏按钮点击 —— 按 [action] 索引分派到 4 个具体动作。
 *
 *   - 0：关闭结果页
 *   - 1：执行编辑器自带动作（搜索/发送/…）
 *   - 2：智能整理当前结果；再点一次 = 撤销，替换回原位
 *   - 其余：在「跟随」与「锁定当前查看记录」之间切换
 */
class ResultActionClickListener(val toolbar: ResultSwitchBar, val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Each branch assigns host through an unchecked cast of toolbar.host. A host of any other
        // type throws ClassCastException instead of returning.
        var host: ShortcutBarSync
        when (action) {
            0 -> {
                // Haptic feedback fires before the host check, so the tap is felt even if nothing
                // follows.
                if (HapticSettings.enabled) {
                    toolbar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                host = (toolbar.host ?: return) as ShortcutBarSync
                host.service.closeResultPage("back")
            }

            2 -> {
                if (HapticSettings.enabled) {
                    toolbar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                }
                host = (toolbar.host ?: return) as ShortcutBarSync
                // The controller is read from predictionState. Without it or its organize view the
                // tap does nothing, and every organizeView!! below depends on this check.
                val ui: ResultSwitchController? = host.service.predictionState
                if (ui == null || ui.organizeView == null) {
                    return
                }
                // Only a scope of exactly 1 selects the selection and document path. Every other
                // value, including unknown ones, falls back to segment scope.
                val organizeScope = if (VoiceInputManager.getOrganizeScope() == 1) 1 else 0

                val handler = ui.mainHandler
                val timeoutRunnable = ui.timeoutRunnable
                val resultStore = ui.resultCache
                val displayState = ui.displayState
                val controller = ui.controller

                // This path skips canOrganize and the commit snapshot. It works on whatever the
                // editor currently shows through textEditor.
                if (organizeScope != 0) {
                    val input = ui.textEditor
                    // 选区范围：有选中文本时只整理选区，否则退回整理光标所在的文本窗口
                    if (ui.organizeRequestId < 0) {
                        if (ui.isCurrentOrganized) {
                            // Undo goes through the selection path only while selectionActive is
                            // set. An organized state without it falls through to the document
                            // undo below.
                            if (ui.selectionActive) {
                                val organizedResult = ui.organizedResult
                                val replacedText = ui.organizedText
                                val organizedTaskId = ui.organizedTaskId
                                // Echoes and keyboards are suppressed before the editor is
                                // touched. replaceText then gets the stored start, output end and
                                // selection end together with both texts. A null return is logged
                                // as the organized text not being on screen.
                                ui.suppressEchoes()
                                ui.organizeView!!.setPending(null)
                                controller.service.keyboardsSuppressed()
                                if (organizedResult != null) {
                                    val replaced = input.replaceText(
                                        ui.selectionStart,
                                        ui.outputEnd,
                                        ui.selectionEnd,
                                        replacedText,
                                        organizedResult,
                                    )
                                    // Only a non-null replacement abandons the hotword round for
                                    // the organized task and resets the state. A null result or a
                                    // missing organizedResult ends in the stale reset below.
                                    if (replaced != null) {
                                        controller.abandonHotwordRound(organizedTaskId, organizedResult)
                                        ui.resetOrganized("undo")
                                        displayState.switchDisplayedResult(displayState.displayedType)
                                        ui.refreshOptions()
                                        controller.reportSwitchSmartOrganize("undo", "selection")
                                        return
                                    }
                                }
                                Logger.w("FunAudioIME", "result switch organize: undo skipped, cause=organized_text_not_on_screen scope=selection")
                                ui.resetOrganized("stale")
                                ui.refreshOptions()
                                return
                            }
                        } else {
                            // A null location means no selection or an unreadable editor, and the
                            // code continues to the document path. A location with start -1 is the
                            // sentinel for extracted offsets that do not fit the text.
                            val location = readOrganizeSelection(input)
                            if (location != null) {
                                val taskId = displayState.session.note
                                val startPosition = location.start
                                val selectedTextRaw = location.text as String
                                if (startPosition < 0) {
                                    Logger.e("FunAudioIME", "result switch organize: failed, cause=selection_unlocatable scope=selection taskId=" + taskId + " selectionLen=" + selectedTextRaw.length)
                                    ui.organizeView!!.showToast(R.string.toast_organize_failed)
                                    controller.reportSwitchSmartOrganize("failed", "selection")
                                    return
                                }
                                // The splitWhitespace result is what gets checked, measured and
                                // sent. The log still reports the raw selection length alongside
                                // it.
                                val selectedText = ResultSwitchController.splitWhitespace(selectedTextRaw).text
                                if (selectedText.isEmpty()) {
                                    Logger.e("FunAudioIME", "result switch organize: failed, cause=empty_selection scope=selection taskId=" + taskId + " selectionLen=" + selectedTextRaw.length)
                                    ui.organizeView!!.showToast(R.string.toast_organize_failed)
                                    controller.reportSwitchSmartOrganize("failed", "selection")
                                    return
                                }
                                val maxLen = VoiceInputManager.getOrganizeMaxInputLength()
                                if (maxLen > 0 && selectedText.length > maxLen) {
                                    Logger.w("FunAudioIME", "result switch organize: skip, cause=too_long scope=selection inputLen=" + selectedText.length)
                                    ui.organizeView!!.showToast(R.string.toast_organize_too_long)
                                    controller.reportSwitchSmartOrganize("too_long", "selection")
                                    return
                                }
                                // The request id, task, text, located selection and input target
                                // key are all stored before the cache lookup. This way
                                // onSelectionOrganizeResult sees them on a hit as well.
                                ui.suppressEchoes()
                                ui.organizeView!!.setPending(null)
                                val requestId = VoiceInputManager.nextTranslateRequestId()
                                ui.organizeRequestId = requestId
                                ui.organizeTaskId = taskId
                                ui.sourceText = selectedText
                                ui.selectionSnapshot = location
                                ui.sourceKey = controller.getInputTargetKey()
                                ui.requestStartTime = android.os.SystemClock.elapsedRealtime()
                                // Each scope passes its own first argument to findCached: 2 here,
                                // 1 for the document window and 0 for the segment.
                                val cached = resultStore.findCached(2, selectedText)
                                if (cached != null) {
                                    Logger.i("FunAudioIME", "result switch organize: from=idle to=pending reason=cache_hit scope=selection requestId=" + requestId + " taskId=" + taskId + " inputLen=" + selectedText.length)
                                    ui.onSelectionOrganizeResult(0, requestId, cached)
                                    return
                                }
                                // On a miss this path arms ui.retryRunnable for 30 seconds rather
                                // than timeoutRunnable. Its reply goes to ResultDispatcher(ui, 0),
                                // while the other scopes use 1.
                                handler.postDelayed(ui.retryRunnable, 30000L)
                                Logger.i("FunAudioIME", "result switch organize: from=idle to=pending reason=tap scope=selection requestId=" + requestId + " taskId=" + taskId + " selectionLen=" + selectedTextRaw.length + " inputLen=" + selectedText.length + " documentKnown=" + (location.documentText != null))
                                ui.updateOrganizeView()
                                VoiceInputManager.organizeTextAsync(requestId, selectedText, ResultDispatcher(ui, 0))
                                return
                            }
                        }
                    }
                    // This is reached with no request in flight in two cases: the organized state
                    // is not a selection one, or nothing was organized and no selection was read.
                    if (ui.organizeRequestId < 0) {
                        if (ui.isCurrentOrganized) {
                            val targetText = ui.organizedResult
                            val previousText = ui.organizedText
                            val targetId = ui.organizedTaskId
                            ui.suppressEchoes()
                            ui.organizeView!!.setPending(null)
                            controller.service.keyboardsSuppressed()
                            if (targetText != null) {
                                // Document undo passes organizedText then organizedResult, the
                                // same order as the selection undo. It reports through
                                // reportSmartOrganizeResult with no scope argument.
                                val replaced = input.replaceText(
                                    ui.selectionStart,
                                    ui.outputEnd,
                                    ui.selectionEnd,
                                    previousText,
                                    targetText,
                                )
                                if (replaced != null) {
                                    controller.abandonHotwordRound(targetId, targetText)
                                    ui.resetOrganized("undo")
                                    displayState.switchDisplayedResult(displayState.displayedType)
                                    ui.refreshOptions()
                                    controller.reportSmartOrganizeResult("undo")
                                    return
                                }
                            }
                            Logger.w("FunAudioIME", "result switch organize: undo skipped, cause=organized_text_not_on_screen scope=document")
                            ui.resetOrganized("stale")
                            ui.refreshOptions()
                            return
                        }
                        val taskId = displayState.session.note
                        // readOrganizeWindow returns null when text is selected, when the
                        // connection is missing or in a batch edit, or when both of its reads
                        // fail.
                        val editorWindow = readOrganizeWindow(input)
                        if (editorWindow != null) {
                            val text = editorWindow.text
                            if (!text.trim().isEmpty()) {
                                val maxLen = VoiceInputManager.getOrganizeMaxInputLength()
                                // Length is checked on the untrimmed window, before the start
                                // check. A 9000-character window from the fallback read with start
                                // -1 is therefore reported as too long when maxLen is 5000, not as
                                // an unknown start.
                                val tooLong = maxLen > 0 && text.length > maxLen
                                val windowPartial = editorWindow.partial
                                if (tooLong) {
                                    Logger.w("FunAudioIME", "result switch organize: skip, cause=too_long scope=document windowLen=" + text.length + " partial=" + windowPartial)
                                    ui.organizeView!!.showToast(R.string.toast_organize_too_long)
                                    controller.reportSmartOrganizeResult("too_long")
                                    return
                                }
                                // A start of -1 comes from the fallback read when 8192 characters
                                // before the cursor did not reach the document start. Such a
                                // window is refused as failed.
                                if (editorWindow.start < 0) {
                                    Logger.e("FunAudioIME", "result switch organize: failed, cause=window_start_unknown scope=document windowLen=" + text.length)
                                    ui.organizeView!!.showToast(R.string.toast_organize_failed)
                                    controller.reportSmartOrganizeResult("failed")
                                    return
                                }
                                ui.suppressEchoes()
                                ui.organizeView!!.setPending(null)
                                val requestId = VoiceInputManager.nextTranslateRequestId()
                                ui.organizeRequestId = requestId
                                ui.organizeTaskId = taskId
                                ui.sourceText = text
                                // organizeRequest keeps the whole window, including its start,
                                // cursor and partial flag. The reply goes through onOrganizeResult
                                // and ResultDispatcher(ui, 1), as in segment scope.
                                ui.organizeRequest = editorWindow
                                ui.sourceKey = controller.getInputTargetKey()
                                ui.requestStartTime = android.os.SystemClock.elapsedRealtime()
                                val cached = resultStore.findCached(1, text)
                                if (cached != null) {
                                    Logger.i("FunAudioIME", "result switch organize: from=idle to=pending reason=cache_hit scope=document requestId=" + requestId + " taskId=" + taskId + " windowLen=" + text.length)
                                    ui.onOrganizeResult(0, requestId, cached)
                                    return
                                }
                                handler.postDelayed(timeoutRunnable, 30000L)
                                Logger.i("FunAudioIME", "result switch organize: from=idle to=pending reason=tap scope=document requestId=" + requestId + " taskId=" + taskId + " windowLen=" + text.length + " partial=" + windowPartial)
                                ui.updateOrganizeView()
                                VoiceInputManager.organizeTextAsync(requestId, text, ResultDispatcher(ui, 1))
                                return
                            }
                        }
                        // A null window and a whitespace-only window both end here. The logged
                        // cause tells them apart.
                        val failureCause = if (editorWindow == null) "window_unreadable_or_selection" else "empty_window"
                        Logger.e("FunAudioIME", "result switch organize: failed, cause=" + failureCause + " scope=document taskId=" + taskId)
                        ui.organizeView!!.showToast(R.string.toast_organize_failed)
                        controller.reportSmartOrganizeResult("failed")
                    }
                    return
                }
                // 片段范围：整理本次提交到编辑器的文本
                val taskId = displayState.session.note
                // In segment scope the completion gate comes first. A refusal only refreshes the
                // organize view.
                if (!ResultSwitchController.canOrganize(taskId, controller.isPanelCompleted, displayState.resultDelivered)) {
                    Logger.w("FunAudioIME", "result switch organize: skip, cause=no_completed_record taskId=" + taskId)
                    ui.updateOrganizeView()
                    return
                }
                // A non-negative organizeRequestId means a request is in flight, so the tap is
                // dropped.
                if (ui.organizeRequestId >= 0) {
                    return
                }
                val context = ui.editorSnapshot
                // A snapshot that no longer matches the editor closes the result page with
                // anchor_lost and reports a user action, with neither an organize nor an undo.
                if (!context.matchesEditor()) {
                    Logger.w("FunAudioIME", "result switch organize: skip, cause=commit_context_invalid taskId=" + taskId)
                    val service = controller.service
                    service.closeResultPage("anchor_lost")
                    service.reportLegacyUserAction()
                    return
                }
                // Undo requires captureEditorState to equal organizedText. replaceCommitted then
                // writes organizedResult back, and only its success resets the state and reports
                // the undo.
                if (ui.isCurrentOrganized) {
                    val editorText = context.captureEditorState
                    if (ui.organizedResult == null || editorText == null || editorText != ui.organizedText) {
                        Logger.w("FunAudioIME", "result switch organize: undo skipped, cause=organized_text_not_on_screen taskId=" + taskId)
                        ui.resetOrganized("stale")
                        ui.refreshOptions()
                        return
                    }
                    ui.suppressEchoes()
                    ui.organizeView!!.setPending(null)
                    if (ui.replaceCommitted("organize_undo", ui.organizedResult)) {
                        ui.resetOrganized("undo")
                        displayState.switchDisplayedResult(displayState.displayedType)
                        ui.refreshOptions()
                        controller.reportSmartOrganizeResult("undo")
                    }
                    return
                }
                val text = context.captureEditorState
                // Whitespace-only text counts as empty and is reported as failed.
                if (text == null || text.trim().isEmpty()) {
                    Logger.e("FunAudioIME", "result switch organize: failed, cause=empty_source taskId=" + taskId)
                    ui.organizeView!!.showToast(R.string.toast_organize_failed)
                    controller.reportSmartOrganizeResult("failed")
                    return
                }
                val maxLen = VoiceInputManager.getOrganizeMaxInputLength()
                // A maxLen of zero or less disables the limit. With maxLen 500, a 501-character
                // text is rejected before any request id is taken.
                if (maxLen > 0 && text.length > maxLen) {
                    Logger.w("FunAudioIME", "result switch organize: skip, cause=too_long scope=segment taskId=" + taskId + " inputLen=" + text.length)
                    ui.organizeView!!.showToast(R.string.toast_organize_too_long)
                    controller.reportSmartOrganizeResult("too_long")
                    return
                }
                ui.suppressEchoes()
                ui.organizeView!!.setPending(null)

                // State is stored before the cache lookup, so onOrganizeResult sees the same
                // request id and source text on a hit as on the asynchronous path.
                val requestId = VoiceInputManager.nextTranslateRequestId()
                ui.organizeRequestId = requestId
                ui.organizeTaskId = taskId
                ui.sourceText = text
                ui.requestStartTime = android.os.SystemClock.elapsedRealtime()

                val cached = resultStore.findCached(0, text)
                if (cached != null) {
                    Logger.i("FunAudioIME",
                            "result switch organize: from=idle to=pending reason=cache_hit scope=segment requestId=" + requestId + " taskId=" + taskId + " inputLen=" + text.length)
                    ui.onOrganizeResult(0, requestId, cached)
                    return
                }
                // The 30-second timeout is armed only on a cache miss.
                handler.postDelayed(timeoutRunnable, 30000L)
                Logger.i("FunAudioIME",
                        "result switch organize: from=idle to=pending reason=tap requestId=" + requestId + " taskId=" + taskId + " inputLen=" + text.length)
                ui.updateOrganizeView()
                VoiceInputManager.organizeTextAsync(requestId, text, ResultDispatcher(ui, 1))
                return
            }

            1 -> {
                // This button gives no haptic feedback and is inert while actionView is disabled.
                if (!toolbar.actionView.isEnabled) {
                    return
                }
                host = (toolbar.host ?: return) as ShortcutBarSync
                // The completion runnables nest. The TaskRunnable passed to performEditorAction
                // wraps the UiActionRunnable, which wraps the TaskRunnable on host, which wraps
                // the ViewActionRunnable. A missing voicePanel, listener or service drops the tap.
                val onDone1 = ViewActionRunnable(toolbar, 1)
                val controller = host.service.voicePanel
                if (controller != null) {
                    val onDone0 = TaskRunnable(5, host, onDone1)
                    val bridge = controller.voiceInputListener
                    if (bridge != null) {
                        val onDone = UiActionRunnable(8, onDone0, controller)
                        // The service is recovered from ImeBridgeImpl's WeakReference, and once
                        // that is cleared nothing runs. A listener of another type makes the cast
                        // throw.
                        val service = ((bridge as ImeBridgeImpl).serviceRef as WeakReference<*>).get() as FunAudioInputMethodService?
                        if (service != null) {
                            val editorInfo = service.currentInputEditorInfo
                            // 没有编辑器信息时按默认动作处理
                            ImeBridgeImpl.performEditorAction(
                                service,
                                if (editorInfo == null) 1 else ActionKeyboardUtils.resolveActionId(service, editorInfo.imeOptions),
                                TaskRunnable(12, onDone, service),
                            )
                        }
                    }
                }
            }

            else -> {
                // run is inline, so each return inside this block leaves onClick itself.
                run {
                    if (HapticSettings.enabled) {
                        toolbar.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP)
                    }
                    host = (toolbar.host ?: return) as ShortcutBarSync
                    val currentUi: ResultSwitchController = host.service.predictionState ?: return
                    if (currentUi.organizeView == null) {
                        return
                    }
                    val displayState = currentUi.displayState
                    val taskId = displayState.session.note
                    if (!ResultSwitchController.canOrganize(taskId, currentUi.controller.isPanelCompleted, displayState.resultDelivered)) {
                        Logger.w("FunAudioIME", "result switch focus: skip, cause=no_completed_record taskId=" + taskId)
                        currentUi.updateOptionsButtons()
                        return
                    }
                    // While this task is already the locked one, taps are ignored until
                    // lockedTaskId changes.
                    if (taskId == currentUi.lockedTaskId) {
                        return
                    }
                    // Tapping the selected record means unfollow, which sends empty content. Any
                    // other record means follow.
                    val isFollowing = taskId == currentUi.selectedTaskId
                    var sourceText = ""
                    if (!isFollowing) {
                        val editorText = currentUi.editorSnapshot.captureEditorState
                        val type = displayState.displayedType
                        if (type != null) {
                            val session = displayState.session
                            // The record text is chosen by displayedType, and unknown types leave
                            // it empty. Non-blank editor text then replaces it: for example, type
                            // polish with polishText hi and editor text hi there gives contentLen
                            // 8.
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
                        FunAudioInputMethodService.trackClickEvent("keyboard_result_switch_focus_todo", statsData)
                        return
                    }
                    // 记录锁定的任务，切换本身在后台执行
                    currentUi.lockedTaskId = taskId
                    currentUi.lastSwitchTime = android.os.SystemClock.elapsedRealtime()
                    Logger.i("FunAudioIME", "result switch focus: from=" + (if (isFollowing) "followed" else "unfollowed") + " to=pending reason=tap action=" + (if (isFollowing) "unfollow" else "follow") + " taskId=" + taskId + " contentLen=" + sourceText.length)
                    // updateOptionsButtons runs after the lock and lastSwitchTime are set, so it
                    // already sees the pending switch.
                    currentUi.updateOptionsButtons()
                    val task = DeferredAction(currentUi, isFollowing, taskId, sourceText)
                    FunAudioInputMethodService.backgroundExecutor.execute(task)
                }
            }
        }
    }

    /**
     * 读取编辑器当前选区；没有选区时返回 null。
     * 优先用 ExtractedText 定位，读不到时退回到光标前后的文本。
     */
    private fun readOrganizeSelection(input: TextEditor): OrganizeSelection? {
        val connection = input.inputConnection()
        // Nothing is read while the connection is missing or a batch edit is open. The caller then
        // treats this as no selection.
        if (connection == null || input.batchDepth > 0) {
            return null
        }
        try {
            val extractedText = connection.getExtractedText(ExtractedTextRequest(), 0)
            val text = extractedText?.text
            // A null result or negative selection bounds fall through to the surrounding-text read
            // without logging.
            if (extractedText != null && text != null && extractedText.selectionStart >= 0 && extractedText.selectionEnd >= 0) {
                val startOffset = extractedText.startOffset
                // min and max normalise a backwards selection. For example, selectionStart 10 and
                // selectionEnd 4 give substring 4..10 (6 characters) with start startOffset + 4.
                val min = Math.min(extractedText.selectionStart, extractedText.selectionEnd)
                val max = Math.max(extractedText.selectionStart, extractedText.selectionEnd)
                // An empty selection returns null at once, without the fallback read.
                if (min == max) {
                    return null
                }
                // Bounds that do not fit the extracted text yield the sentinel with start -1. The
                // caller reports it as selection_unlocatable.
                if (startOffset < 0 || max > text.length) {
                    return OrganizeSelection("", -1, -1, null)
                }
                val documentText = text.toString()
                // startOffset 为 0 时拿到的是完整文档
                val wholeDocument = startOffset == 0
                // The document length and text are filled only when startOffset is 0; otherwise
                // they are -1 and null. The caller logs that as documentKnown=false.
                return OrganizeSelection(
                    documentText.substring(min, max),
                    startOffset + min,
                    if (wholeDocument) documentText.length else -1,
                    if (wholeDocument) documentText else null,
                )
            }
        } catch (e: Throwable) {
            Logger.w("TextEditor", "readOrganizeSelection: extracted text unavailable, fallback to surrounding")
        }
        return try {
            // The fallback locates only a non-empty selected text, using up to 8192 characters
            // before and after the cursor. Any exception yields null.
            val selectedText = connection.getSelectedText(0)
            if (selectedText != null && selectedText.length != 0) {
                TextEditor.locateSelection(
                    selectedText,
                    connection.getTextBeforeCursor(8192, 0),
                    connection.getTextAfterCursor(8192, 0),
                )
            } else {
                null
            }
        } catch (e: Throwable) {
            Logger.e("TextEditor", "readOrganizeSelection: editor read failed", e)
            null
        }
    }

    /**
     * 读取光标所在的文本窗口；存在选区或读取失败时返回 null。
     */
    private fun readOrganizeWindow(input: TextEditor): OrganizeWindow? {
        val connection = input.inputConnection()
        // Nothing is read while the connection is missing or a batch edit is open.
        if (connection == null || input.batchDepth > 0) {
            return null
        }
        try {
            val extractedText = connection.getExtractedText(ExtractedTextRequest(), 0)
            val text = extractedText?.text
            if (extractedText != null && text != null && extractedText.selectionStart >= 0 && extractedText.selectionEnd >= 0) {
                // Any selection in the extracted text makes this reader return null, with no
                // fallback. The caller reports that case as window_unreadable_or_selection.
                if (extractedText.selectionStart != extractedText.selectionEnd) {
                    return null
                }
                val windowText = text.toString()
                val startOffset = extractedText.startOffset
                // The window counts as partial whenever it does not start at offset 0, and its
                // documentLength is then -1.
                val partial = startOffset != 0
                // The cursor is clamped to the text. For example, a 120-character window with
                // selectionEnd 130 gives cursor 120.
                val cursor = Math.min(extractedText.selectionEnd, windowText.length)
                val documentLength = if (partial) -1 else windowText.length
                return OrganizeWindow(windowText, startOffset, cursor, documentLength, partial)
            }
        } catch (e: Throwable) {
            Logger.w("TextEditor", "readOrganizeWindow: extracted text unavailable, fallback to surrounding")
        }
        try {
            val selectedText = connection.getSelectedText(0)
            // The fallback builds a window only when nothing is selected; a selection leads to the
            // null at the end.
            if (selectedText == null || selectedText.length <= 0) {
                val textBeforeCursor = connection.getTextBeforeCursor(8192, 0)
                val textAfterCursor = connection.getTextAfterCursor(8192, 0)
                if (textBeforeCursor != null && textAfterCursor != null) {
                    // 光标前不足 8192 个字符，说明已读到文档开头
                    val reachedStart = textBeforeCursor.length < 8192
                    val windowText = textBeforeCursor.toString() + textAfterCursor
                    val windowStart = if (reachedStart) 0 else -1
                    // Example: 300 characters before and 50 after give a 350-character window
                    // starting at 0 with cursor 300, not partial. Reading a full 8192 before the
                    // cursor gives start -1 and partial true. documentLength is always -1 on this
                    // path.
                    val partial = !reachedStart || textAfterCursor.length >= 8192
                    return OrganizeWindow(windowText, windowStart, textBeforeCursor.length, -1, partial)
                }
            }
        } catch (e: Throwable) {
            Logger.e("TextEditor", "readOrganizeWindow: editor read failed", e)
        }
        return null
    }
}
