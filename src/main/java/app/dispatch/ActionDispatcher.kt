/*
 * Bridges voice-panel callbacks to a keyboard service held through a weak reference, so each
 * instance method resolves the service first and does nothing, or reports false, once it has been
 * collected. startRecording flushes pending edit tracking, picks online or offline mode and checks
 * the microphone permission. It then starts a dictation session with the field's selection and
 * type. stopRecording ends the session online, or through an offline path that saves a task id and
 * schedules delayed tasks. undo and redo swap the committed result and the original selection text
 * through the shared commitContext, resetting the panel when the field or the text before the
 * cursor no longer matches.
 */
package app.dispatch

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.InputConnectionTask
import com.velriria.funaudio.cosyvoice.KeyPressTask
import com.velriria.funaudio.cosyvoice.NetworkWatcher
import com.velriria.funaudio.cosyvoice.OfflineStopTask
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.PermissionRequestActivity
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.KeyboardCallback
import java.lang.ref.WeakReference
import redo.RedoController

/**
 * (Build copy: only mode 10, the voice panel's bridge to the keyboard service — start, stop and
 * cancel of a recording, offline recording, undo and redo of the committed result, and the
 * result page's editor action (sendEditorAction), the edit tracking's flush of the last result when
 * a new recording starts; the SDK modes and the translation wait of a new session stay in the full file in
 * src/pending.)
 */
class ActionDispatcher : KeyboardCallback, RedoController {
    // 调度模式：决定各回调走哪个分支
    @JvmField
    val mode: Int
    // 当前模式下的委派对象
    @JvmField
    var target: Any?

    constructor(mode: Int, target: Any?) {
        // Every instance method below casts target to a WeakReference of the service, which is
        // what the service constructor stores.
        this.mode = mode
        this.target = target
    }

    /**
     * Uses mode 10 and holds the service only weakly, so the dispatcher does not keep it alive;
     * once it is collected, get() returns null.
     */
    constructor(service: FunAudioInputMethodService) : this(10, WeakReference(service))

    /**
     * True only while the service is still reachable and its panel reports ready; a collected
     * service gives false.
     */
    fun isServiceAlive(): Boolean {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService?
        return svc != null && svc.isPanelReady()
    }

    fun startRecording() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        Logger.d("FunAudioIME", "onStartRecording invoked")
        // 开始新录音时，若上一轮修改追踪未在等待翻译或用户已自行修改，立即刷入 P3
        run {
            // The flush is skipped when there is no tracker or no snapshot, or while the engine
            // listener is active and pending still equals snapshot.
            val tracker = svc.modificationTracker ?: return@run
            if (tracker.snapshot == null) return@run
            if (svc.engineListener.isActive() && tracker.pending == tracker.snapshot) return@run
            Logger.d("FunAudioIME", "ModificationTracker: P3 new recording flush")
            // The text around the cursor is sent when it is non-empty; when it is null or empty,
            // the snapshot itself is sent. For example, snapshot "hi" with empty surrounding text
            // sends "hi" tagged P3.
            val userText = tracker.readSurroundingText()
            tracker.onEditSignal(
                if (userText.isNullOrEmpty()) tracker.snapshot else userText,
                "P3", false
            )
        }
        // Bumps the sequence that stopRecording captures for its delayed offline-stop tasks. The
        // offline-stopped flag restarts for this recording.
        svc.recordingSeq++
        svc.offlineStopped = false
        // With no network the session is marked offline and a default-network watcher is
        // registered; with network the offline flag is cleared, so stopRecording takes the online
        // path.
        if (!svc.isNetworkAvailable()) {
            Logger.i("FunAudioIME", "onStartRecording: no network, enter offline recording mode")
            svc.offlineSession = true
            (svc.getSystemService("connectivity") as ConnectivityManager?)?.let { cm ->
                svc.stopNetworkWatch()
                val callback = NetworkWatcher(svc)
                svc.networkCallback = callback
                try {
                    cm.registerDefaultNetworkCallback(callback)
                } catch (e: Exception) {
                    Logger.e(
                        "FunAudioIME",
                        "startOfflineNetworkWatch failed, cause=${e.message}"
                    )
                    // A failed registration leaves networkCallback null rather than holding a
                    // callback that was never registered.
                    svc.networkCallback = null
                }
            }
        } else {
            svc.offlineSession = false
        }
        // Without the microphone permission, recording is not started. The permission screen is
        // opened in a new task, which is needed when starting an activity from a service, and the
        // panel returns to idle.
        if (svc.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            val intent = Intent(svc, PermissionRequestActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            svc.startActivity(intent)
            Logger.w(
                "FunAudioIME",
                "onStartRecording aborted: RECORD_AUDIO permission missing, pendingAutoStart=true"
            )
            svc.voicePanel?.reset()
        } else {
            // 启动新会话前清空离线转写缓存
            svc.applicationContext.let { ctx ->
                ctx.getSharedPreferences("offline_transcribe_store", Context.MODE_PRIVATE)
                    .edit().remove("pending_offline_task_id").apply()
                // The id removed here is the one stopRecording saves after an offline stop; it is
                // removed only when recording can start, not when the permission is missing.
                Logger.d("FunAudioIME", "OfflineTranscribeStore.clear")
            }
            // 读取输入框上下文信息：文本类输入框区分多行与单行
            var appPackage: String? = null
            var fieldType: String? = null
            svc.currentInputEditorInfo?.let { editorInfo ->
                appPackage = editorInfo.packageName
                val inputType = editorInfo.inputType
                // Worked example: inputType 0x20001 has low four bits 1 and bit 0x20000 set,
                // giving textArea; 0x1 gives singleLineText; 0x2 has low bits 2 and gives null.
                // With no EditorInfo, both values stay null.
                fieldType = if ((inputType and 0xf) != 1) {
                    null
                } else if ((inputType and 0x20000) != 0) {
                    "textArea"
                } else {
                    "singleLineText"
                }
            }
            val selectedText = svc.inputSession.inputConnection?.getSelectedText(0)
            // An empty selection counts as none, so finalText is null when nothing is selected,
            // when getSelectedText returns null, or when there is no input connection.
            val finalText: String? = if (selectedText != null && selectedText.length > 0) {
                selectedText.toString()
            } else null

            // With no active session nothing below runs: no session starts and no hint is shown,
            // although the offline flag and watcher set above stay in place.
            svc.inputSession.activeSession?.let { m ->
                // A new session: a one-shot translation left over ends, and the next one may be armed.
                svc.engineListener.terminateOneShot("new_session")
                svc.engineListener.oneShot.finished = false
                svc.engineListener.oneShot.startTime += 1
                val outputMode = AppPreferences.getOutputMode(svc)
                svc.engineListener.outputMode = outputMode
                svc.engineListener.requestedMode = outputMode
                // Translation is requested only for the TRANSLATE output mode, and only then is a
                // language code passed. The same mode is stored as both outputMode and
                // requestedMode on the listener.
                val effectiveTranslateOn = if (outputMode == AppPreferences.OutputMode.TRANSLATE) 1 else 0
                // 记录本次会话的选区原文，并清空撤销恢复数据
                svc.commitContext.originalText = finalText
                // With undoRestoreText cleared, redo resets the panel until an undo saves new
                // text.
                svc.commitContext.undoRestoreText = null
                m.startVoiceInput(
                    "dictation",
                    false,
                    finalText,
                    appPackage,
                    fieldType,
                    effectiveTranslateOn,
                    if (effectiveTranslateOn == 1) AppPreferences.getTranslationLanguageCode(svc) else null
                )
                // The offline hint follows the recording status the session shows.
                if (svc.offlineSession) {
                    svc.voicePanel?.showStatus(svc.getString(R.string.offline_mode_record_hint))
                }
            }
        }
    }

    fun stopRecording() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        // The offline stop runs only when the session started offline and the network is still
        // missing; if the network has returned, the online stop below is used instead.
        if (svc.offlineSession && !svc.isNetworkAvailable()) {
            Logger.i("FunAudioIME", "onStopRecording: offline session & no network, offline stop")
            svc.stopNetworkWatch()
            svc.inputSession.activeSession?.apply {
                // The offline recognition is finished, and its task id is saved, only when the
                // recognizer is running. offlineStopped is set only on this path.
                if (recording) {
                    inputManager.stopListeningOffline()
                    finishOffline()
                    svc.offlineStopped = true
                    // 记录最新session，供联网后补发
                    svc.applicationContext.let { ctx ->
                        try {
                            // Worked example: "t1 / task_id:A, dur:3 / task_id: B " keeps the last
                            // non-blank chunk "dur:3 / task_id: B", splits it on " / ", picks
                            // "task_id: B" and yields "B".
                            val taskId = VoiceInputManager.getRecentTaskIds()
                                ?.split(',')
                                ?.lastOrNull { !it.isBlank() }
                                ?.trim()
                                ?.split(" / ")
                                ?.firstOrNull { it.startsWith("task_id:") }
                                ?.substringAfter("task_id:")
                                ?.trim()
                            // A missing or empty id is only logged, and any exception while
                            // reading or saving is caught, so the delayed tasks below are still
                            // scheduled.
                            if (!taskId.isNullOrEmpty()) {
                                val prefs = ctx.getSharedPreferences("offline_transcribe_store", Context.MODE_PRIVATE)
                                prefs.edit().putString("pending_offline_task_id", taskId).apply()
                                Logger.i("FunAudioIME", "OfflineTranscribeStore.save: taskId=$taskId")
                            } else {
                                Logger.e("FunAudioIME", "recordLatestSession: no task_id field in recent records")
                            }
                        } catch (e: Exception) {
                            Logger.e("FunAudioIME", "recordLatestSession failed, cause=${e.message}")
                        }
                    }
                }
            }
            // 按本次录音序号延迟调度离线停止后的处理
            val recordingSeq = svc.recordingSeq
            // The sequence is read before posting, so both tasks carry this recording's value even
            // if a later startRecording increments it before they run. The two tasks carry indices
            // 0 and 1 and run after 1 s and 5 s.
            svc.mainHandler.postDelayed(OfflineStopTask(svc, recordingSeq, 0), 1000L)
            svc.mainHandler.postDelayed(OfflineStopTask(svc, recordingSeq, 1), 5000L)
            // The flag is cleared here as well, because the return skips the online branch below.
            svc.offlineSession = false
            return
        }
        // Online stop: the offline flag and any network watcher are cleared before the session is
        // told to stop.
        svc.offlineSession = false
        svc.stopNetworkWatch()
        svc.inputSession.activeSession?.stopVoiceInput()
    }

    fun undo() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        Logger.d("FunAudioIME", "onUndoButtonClick: validating commit context")
        val commit = svc.commitContext
        if (!commit.matchesEditor()) {
            // 上屏上下文已失效（输入框切换等），重置面板
            Logger.w("FunAudioIME", "onUndoButtonClick: context changed, reset panel to IDLE")
            svc.voicePanel?.reset()
            svc.commitContext.reset()
            return
        }
        // The committed text is saved as undoRestoreText before anything changes, so redo can put
        // it back; a null committed text makes a later redo reset the panel.
        val committed = commit.text
        commit.undoRestoreText = committed
        // A null originalText, meaning nothing was selected at the last start, undoes to an empty
        // string.
        val newText = commit.originalText ?: ""
        // "撤销"：用原文替换本次上屏文本
        when {
            // With nothing committed there is nothing to remove, so the original text is only
            // appended; when both are empty the editor is left unchanged.
            committed == null || committed.isEmpty() -> {
                // 本次上屏文本为空时，直接追加原文
                if (newText.isNotEmpty()) {
                    svc.inputSession.commitComposition()
                    svc.inputSession.commitText(newText)
                }
            }
            else -> {
                // Any composition is committed before the text before the cursor is read, so the
                // check and the replacement run on the same text.
                svc.inputSession.commitComposition()
                val textNow = svc.inputSession.textBeforeCursor(committed.length)
                if (textNow == null || !committed.contentEquals(textNow)) {
                    // 光标前文本与上屏文本不一致（用户手动编辑），重置面板
                    Logger.w("FunAudioIME", "onUndoButtonClick: text mismatch at cursor, reset to IDLE")
                    svc.voicePanel?.reset()
                    svc.commitContext.reset()
                    return
                }
                // Example: with committed "hello world" and original "helo", the 11 characters
                // before the cursor must equal "hello world", and they are replaced by "helo".
                svc.inputSession.replaceBeforeCursor(committed.length, newText)
                Logger.i("FunAudioIME",
                    "onUndoButtonClick: undo success, committedLen=${committed.length}, newTextLen=${newText.length}")
            }
        }
        // The original now counts as the committed text, or null when it is empty, so a following
        // redo compares against it. The editor state is captured again and the undo buttons are
        // refreshed.
        svc.commitContext.text = if (newText.isEmpty()) null else newText
        svc.commitContext.captureEditorState()
        svc.refreshUndoState()
    }

    override fun redo() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        Logger.d("FunAudioIME", "onRedoButtonClick: validating commit context")
        // undoRestoreText is written by undo and cleared when a session starts, so redo needs an
        // undo after the last recording start.
        val undoRestoreText = svc.commitContext.undoRestoreText
        if (undoRestoreText.isNullOrEmpty()) {
            // 撤销恢复数据为空，重置面板
            Logger.w("FunAudioIME", "onRedoButtonClick: undoRestoreText empty, reset panel to IDLE")
            svc.voicePanel?.reset()
            svc.commitContext.reset()
            return
        }
        // 校验当前编辑器是否仍是保存时的输入框
        val ei = svc.currentInputEditorInfo
        val ic = svc.currentInputConnection
        // Unlike undo, which asks matchesEditor, redo compares fieldId and packageName directly
        // and also requires an open input connection.
        if (ei == null || ic == null || ei.fieldId != svc.commitContext.fieldId ||
            !ei.packageName.equals(svc.commitContext.packageName)
        ) {
            // 编辑器状态与保存时不一致，重置面板
            Logger.w("FunAudioIME", "onRedoButtonClick: editor changed, reset panel to IDLE")
            svc.voicePanel?.reset()
            svc.commitContext.reset()
            return
        }
        // The saved selectionStart serves as the cursor position when nothing is committed; a
        // negative value leaves the cursor where it is.
        val beforeCursorText = svc.commitContext.selectionStart
        svc.inputSession.commitComposition()
        val committed = svc.commitContext.text
        when {
            committed.isNullOrEmpty() -> {
                // 当前上屏文本为空，无需比对，恢复光标后直接追加文本
                if (beforeCursorText >= 0) {
                    svc.inputSession.inputConnection?.setSelection(beforeCursorText, beforeCursorText)
                }
                svc.inputSession.commitText(undoRestoreText)
            }
            else -> {
                // 校验光标前是否仍是上屏文本，已被修改（用户手动编辑）则重置面板
                val textNow = svc.inputSession.textBeforeCursor(committed.length)
                if (textNow == null || !committed.contentEquals(textNow)) {
                    Logger.w("FunAudioIME", "onRedoButtonClick: original text mismatch at cursor, reset to IDLE")
                    svc.voicePanel?.reset()
                    svc.commitContext.reset()
                    return
                }
                // 替换光标前的上屏文本
                svc.inputSession.replaceBeforeCursor(committed.length, undoRestoreText)
                Logger.i("FunAudioIME",
                    "onRedoButtonClick: redo success, committedLen=${committed.length}, undoTextLen=${undoRestoreText.length}")
            }
        }
        // undoRestoreText is kept after the redo and also becomes the committed text, so a later
        // undo swaps it with originalText again.
        svc.commitContext.text = undoRestoreText
        svc.commitContext.captureEditorState()
        svc.refreshUndoState()
    }

    fun cancelLongPress() {
        val svc = (this.target as WeakReference<*>).get() as FunAudioInputMethodService? ?: return
        Logger.d("FunAudioIME", "onLongPressCancelled: cancelling voice input")
        // Only the active session is cancelled; the offline flags and the network watch are left
        // as they are.
        svc.inputSession.activeSession?.cancelSession()
    }

    companion object {
        @JvmStatic
        fun sendEditorAction(
            svc: FunAudioInputMethodService,
            actionId: Int,
            onConfirm: Runnable
        ) {
            // When the service reports the action as disabled, nothing runs, not even onConfirm.
            if (!svc.isEditorActionEnabled(actionId)) {
                return
            }

            // onConfirm runs synchronously, before the event is reported and before the action is
            // posted to the main thread.
            onConfirm.run()

            // Any id not listed, including UNSPECIFIED, NONE and PREVIOUS, is reported as
            // "newline".
            val actionType: String = when (actionId) {
                EditorInfo.IME_ACTION_GO -> "go"
                EditorInfo.IME_ACTION_SEARCH -> "search"
                EditorInfo.IME_ACTION_SEND -> "send"
                EditorInfo.IME_ACTION_NEXT -> "next"
                EditorInfo.IME_ACTION_DONE -> "done"
                else -> "newline"
            }
            FunAudioInputMethodService.reportEvent(
                "keyboard_send_button",
                hashMapOf(
                    "action_type" to actionType
                )
            )
            svc.recordAction("voice_action")
            svc.notifyEditorAction(actionId)
            // UNSPECIFIED and NONE are sent as a KeyPressTask with argument 2, and every other id
            // as an InputConnectionTask carrying the id and 1. Both are run through callbackHolder
            // on the main thread.
            if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED ||
                actionId == EditorInfo.IME_ACTION_NONE) {
                svc.callbackHolder.runOnMainThread(KeyPressTask(svc.callbackHolder, 2))
            } else {
                svc.callbackHolder.runOnMainThread(InputConnectionTask(svc.callbackHolder, actionId, 1))
            }
        }
    }
}
