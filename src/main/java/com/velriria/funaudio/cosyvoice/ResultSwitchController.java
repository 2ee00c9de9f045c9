/*
 * Keeps a voice result that was already committed to the editor in step with the result bar. It
 * swaps the committed text for another candidate type, applies smart-organize responses to it, and
 * redraws the bar's option and organize buttons. Both kinds of edit go through replaceCommitted,
 * which finds the old text through EditorFieldSnapshot, replaces it inside a batch edit and moves
 * the snapshot forward, or closes the result panel when the text cannot be found. An organize
 * request stays in the pending fields until onOrganizeResult accepts it by request id and task id,
 * or until clearPending drops it. refreshOptions, updateOptionsButtons and updateOrganizeView
 * recompute the bar from this shared state.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.widget.ImageView;
import android.widget.TextView;

import cache.ResultCache;
import app.input.TextEditor;
import app.tasks.DispatchTask;
import model.OrganizeSelection;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.widgets.OrganizeButtonViews;
import com.velriria.funaudio.cosyvoice.ui.widgets.ResultSwitchBar;

import java.util.ArrayList;
import java.util.Objects;

/**
 * 结果切换会话控制器
 *
 * 负责候选类型切换、智能整理结果的替换与结果栏状态刷新。
 * Build copy: the segment scope (the committed result) only; the document and selection scopes
 * of smart organize stay in the whole file in src/pending.
 */
public final class ResultSwitchController {

    private static final String TAG = "FunAudioIME";

    /**
     * Source of the current session, whose note is the task id compared throughout, plus
     * displayedType, selectedType, outputMode and resultDelivered, which the bar refresh reads.
     */
    public final VoiceImeController displayState;
    /**
     * Gives access to the input method service, the input target key and panel completion, and
     * receives the organize outcome reports.
     */
    public final ImeSessionHelper controller;
    public final TextEditor textEditor;

    // 翻译异步指针
    public long translateCallbackId = -1L;
    /**
     * cancelTranslate clears these together with translateCallbackId. A callback id of -1 means no
     * translation is outstanding, and refreshOptions marks the translation option pending only
     * while the id is 0 or more.
     */
    public String translateSource;
    public long translateTime;

    // 主线程 handler
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Records the committed text and its position. replaceCommitted reads and advances it, and
     * onOrganizeResult compares its text with the organize source.
     */
    public final EditorFieldSnapshot editorSnapshot;

    // 智能整理结果缓存：按范围记录输入与输出。
    public final ResultCache resultCache;

    /**
     * -1 while idle. Any value of 0 or more means a request is outstanding, which makes
     * updateOrganizeView show the spinner, and a response is accepted only when its id equals this
     * one.
     */
    public long organizeRequestId = -1L;
    /**
     * Together with organizeRequestId, these fields describe the outstanding request and are all
     * reset by clearPending. sourceText is the text that was sent for organizing.
     */
    public String organizeTaskId;
    public String sourceText;
    public String sourceKey;
    public long requestStartTime;
    public OrganizeWindow organizeRequest;
    public OrganizeSelection selectionSnapshot;
    /**
     * Set only after an organize replacement succeeds and cleared by resetOrganized.
     * isCurrentOrganized reads them to decide whether the bar shows the organized state.
     */
    public String organizedTaskId;
    public String organizedText;
    public String organizedResult;
    /**
     * When non-null, isCurrentOrganized matches by input target key instead of task id alone, and
     * updateOrganizeView disables the options while the organized state holds.
     */
    public String documentKey;
    public boolean selectionActive;
    /**
     * updateOptionsButtons compares both with the current task id: a match on the first highlights
     * the options button, and a match on the second disables it.
     */
    public String selectedTaskId;
    public String lockedTaskId;
    /**
     * Null until a bar is attached. Every refresh method returns early while it is null, and
     * onOrganizeResult treats a missing bar as a stale response.
     */
    public ResultSwitchBar organizeView;
    public long lastSwitchTime;

    // 最近一次整理替换在编辑器中的文本范围。
    public int selectionStart = -1;
    /**
     * -1 means no range is recorded, and resetOrganized returns all three to -1.
     */
    public int selectionEnd = -1;
    public int outputEnd = -1;

    /**
     * clearPending removes both this task and retryRunnable from mainHandler, so once a request is
     * cleared neither of them runs for it.
     */
    public final OrganizeTimeoutTask timeoutRunnable = new OrganizeTimeoutTask(this, 0);

    public final OrganizeTimeoutTask retryRunnable = new OrganizeTimeoutTask(this, 1);

    public ResultSwitchController(VoiceImeController displayState,
                                  TextEditor textEditor,
                                  EditorFieldSnapshot editorSnapshot,
                                  ImeSessionHelper controller) {
        // The cache starts with lastScope at -1 before any result is put.
        ResultCache cache = new ResultCache(0);
        cache.lastScope = -1;
        resultCache = cache;
        this.displayState = displayState;
        this.textEditor = textEditor;
        this.editorSnapshot = editorSnapshot;
        this.controller = controller;
    }

    /** 上下文键一致且任务 id 相同（空任务 id 视为 null）。 */
    public static boolean sameContext(String ctxKey, String text, String key, String textKey) {
        // Example: ("k", "", "k", null) is true because a blank task id counts as null, while
        // ("k", "a", "x", "a") is false because the keys differ.
        return ctxKey != null && ctxKey.equals(key)
                && Objects.equals(isBlank(text) ? null : text, isBlank(textKey) ? null : textKey);
    }

    public static boolean isBlank(String text) {
        // Only null and "" count as blank. A whitespace-only string such as " " is not blank.
        return text == null || text.isEmpty();
    }

    /**
     * 任务 id 非空，且面板已完成、结果已送达
     */
    public static boolean canOrganize(String taskId, boolean uiReady, boolean delivered) {
        // Example: ("t1", true, false) is false until the result has been delivered, and ("",
        // true, true) is false because the task id is blank.
        return uiReady && delivered && !isBlank(taskId);
    }

    public static boolean isSameText(String a, String b) {
        // Trims both sides before comparing, so "Hi " and " Hi" are the same. A null on either
        // side gives false.
        return b != null && a != null && b.trim().equals(a.trim());
    }

    public final void applySwitchResult(String type, String text) {
        // The editor is changed first. On failure replaceCommitted has already closed the result
        // panel, so no state here changes.
        if (!replaceCommitted("switch_".concat(type), text)) {
            return;
        }
        // Any earlier organized state no longer describes the editor text once another candidate
        // has replaced it.
        resetOrganized("switch");
        TranslateSourceState session = displayState.session;
        Logger.INSTANCE.i(TAG, "result switch displayedType: from=" + displayState.displayedType
                + " to=" + type + " taskId=" + session.note);
        displayState.displayedType = type;
        String note = session.note;
        // The type, task id and new text are handed to a DispatchTask on the service's ioExecutor
        // only when a task id exists.
        if (!isBlank(note)) {
            DispatchTask task = new DispatchTask(type, note, text);
            FunAudioInputMethodService.ioExecutor.execute(task);
        }
        // Redrawn because resetOrganized may have just left the organized state.
        updateOrganizeView();
    }

    public final void resetOrganized(String reason) {
        // Returns at once when nothing is organized, so an idle controller logs nothing.
        if (organizedTaskId == null && organizedText == null) return;
        Logger.INSTANCE.i(TAG, "result switch organize: from=organized to=idle reason=" + reason
                + " taskId=" + organizedTaskId + " scope=" + (selectionActive ? "selection" : documentKey != null ? "document" : "segment"));
        selectionActive = false;
        organizedTaskId = null;
        organizedResult = null;
        organizedText = null;
        documentKey = null;
        selectionStart = selectionEnd = outputEnd = -1;
    }

    public final void cancelPending(String reason) {
        // Does nothing while idle. Otherwise it cancels the callback first and then clears the
        // pending fields, so a late response fails the request id check.
        if (organizeRequestId < 0) return;
        Logger.INSTANCE.i(TAG, "result switch organize: from=pending to=idle reason=" + reason
                + " requestId=" + organizeRequestId + " taskId=" + organizeTaskId);
        VoiceInputManager.cancelOrganizeCallback(organizeRequestId);
        clearPending();
        updateOrganizeView();
    }

    public final void cancelTranslate() {
        // The fields are reset even when no callback was registered.
        if (translateCallbackId >= 0) {
            VoiceInputManager.cancelTranslateCallback(translateCallbackId);
        }
        translateCallbackId = -1;
        translateSource = null;
        translateTime = 0;
    }

    // ----------------------------------------------------------------
    // 智能整理：当前输出是否仍是整理结果
    // 有文档键时按上下文匹配，否则按任务 id 匹配
    // ----------------------------------------------------------------

    public final boolean isCurrentOrganized() {
        // Example: with documentKey set, organizedTaskId "" and no current note still match,
        // because sameContext treats a blank task id as null. Without documentKey, a blank
        // organizedTaskId never matches.
        String taskId = displayState.session.note;
        if (documentKey != null) {
            return organizedText != null && sameContext(documentKey, organizedTaskId,
                    controller.getInputTargetKey(), taskId);
        }
        return !isBlank(organizedTaskId) && organizedTaskId.equals(taskId);
    }

    public final void onOrganizeResult(int errorCode, long requestId, String outputText) {
        String taskId = organizeTaskId;
        String candidateText = sourceText;
        // 0 when no start time was recorded, so the log never shows a time measured from the epoch
        // of the clock.
        long elapsed = requestStartTime > 0 ? SystemClock.elapsedRealtime() - requestStartTime : 0;

        // 身份校验：请求 id 与任务 id 都须与当前一致。
        long currentOrganizeRequestId = organizeRequestId;
        String currentTaskId = displayState.session.note;
        // Requiring a bar here also guarantees that organizeView is non-null for the showToast
        // calls below.
        boolean isCurrent = organizeView != null && requestId >= 0 && requestId == currentOrganizeRequestId
                && !isBlank(taskId) && taskId.equals(currentTaskId);
        Logger.INSTANCE.i(TAG, "result switch organize: result requestId=" + requestId
                + " taskId=" + taskId
                + " errorCode=" + errorCode
                + " outputLen=" + (outputText != null ? outputText.length() : 0)
                + " ageMs=" + elapsed
                + " current=" + isCurrent);

        if (!isCurrent) {
            // A response that is not current but still carries the outstanding id is cleared. A
            // response with an older id is ignored, so a newer request stays pending.
            if (requestId == organizeRequestId) {
                clearPending();
                updateOrganizeView();
            }
            return;
        }
        // Cleared before any outcome so that every branch below redraws the button out of the
        // pending state.
        clearPending();

        // 失败语义：保持原文，不误显示整理成功。
        if (errorCode != 0 || outputText == null || outputText.trim().isEmpty()) {
            Logger.INSTANCE.e(TAG, "result switch organize: from=pending to=idle reason=failed"
                    + " requestId=" + requestId
                    + " taskId=" + taskId
                    + " errorCode=" + errorCode
                    + " ageMs=" + elapsed);
            updateOrganizeView();
            // organizeView cannot be null here, because isCurrent required it.
            organizeView.showToast(R.string.organize_failed);
            controller.reportSmartOrganizeResult("failed");
            return;
        }

        // The response is cached before the source check, so even a result that is then dropped is
        // recorded under key 0.
        resultCache.put(0, candidateText, outputText);

        // 已提交文本与整理源不一致时丢弃结果
        if (candidateText == null || !candidateText.equals(editorSnapshot.text)) {
            Logger.INSTANCE.w(TAG, "result switch organize: drop, cause=source_changed"
                    + " requestId=" + requestId
                    + " taskId=" + taskId);
            updateOrganizeView();
            return;
        }

        // 未变化检查
        if (isSameText(candidateText, outputText)) {
            Logger.INSTANCE.i(TAG, "result switch organize: from=pending to=idle reason=unchanged taskId=" + taskId);
            updateOrganizeView();
            organizeView.showToast(R.string.organize_unchanged);
            controller.reportSmartOrganizeResult("unchanged");
            return;
        }

        // 通过 replaceCommitted 提交整理结果
        if (replaceCommitted("organize", outputText)) {
            // Set only when the replacement succeeded. organizedResult keeps the text from before
            // organizing and organizedText keeps the replacement, and without a documentKey
            // isCurrentOrganized then matches on this task id.
            organizedTaskId = taskId;
            organizedResult = candidateText;
            organizedText = outputText;
            Logger.INSTANCE.i(TAG, "result switch organize: from=pending to=organized reason=success"
                    + " taskId=" + taskId
                    + " inputLen=" + candidateText.length()
                    + " outputLen=" + outputText.length()
                    + " ageMs=" + elapsed);
            // Clears the type highlight while the organized state is shown, then redraws both
            // buttons.
            refreshOptions();
            controller.reportSmartOrganizeResult("success");
        }
    }


    // ----------------------------------------------------------------
    // 候选按钮状态
    // ----------------------------------------------------------------

    public final void updateOptionsButtons() {
        if (organizeView == null) return;
        String note = displayState.session.note;
        boolean visible = canOrganize(note, controller.isPanelCompleted(), displayState.resultDelivered);
        ResultSwitchBar view = organizeView;
        // note is non-null whenever visible is true, because canOrganize rejects a blank task id.
        boolean selected = visible && note.equals(selectedTaskId);
        boolean locked = visible && note.equals(lockedTaskId);
        // applyVisibility runs only when the flag actually changes, which avoids relayouts on
        // every refresh.
        if (view.optionsVisible != visible) {
            view.optionsVisible = visible;
            view.applyVisibility(view.visibilityMode);
        }
        int color = selected ? view.activeColor : view.normalColor;
        ImageView icon = view.optionsIcon;
        icon.setImageResource(selected ? R.drawable.ic_result_followed : R.drawable.ic_result_follow);
        icon.setImageTintList(ColorStateList.valueOf(color));
        view.optionsLabel.setTextColor(color);
        View button = view.optionsButton;
        button.setSelected(selected);
        // A locked task keeps the button visible but disabled.
        button.setEnabled(!locked);
    }

    // ----------------------------------------------------------------
    // 整理按钮状态
    // ----------------------------------------------------------------

    public final void updateOrganizeView() {
        if (organizeView == null) return;

        boolean available = canOrganize(displayState.session.note, controller.isPanelCompleted(),
                displayState.resultDelivered);
        boolean state = isCurrentOrganized();
        ResultSwitchBar view = organizeView;
        // Pending takes priority over organized, so the spinner shows even while an earlier
        // organized result still matches.
        String reason = organizeRequestId >= 0 ? "pending" : state ? "organized" : "idle";
        boolean organized = reason.equals("organized");
        boolean pending = reason.equals("pending");
        int color = organized ? view.activeColor : view.normalColor;
        if (view.organizeVisible != available) {
            view.organizeVisible = available;
            view.applyVisibility(view.visibilityMode);
        }
        OrganizeButtonViews button = view.organizeButton;
        button.icon.setImageResource(organized ? R.drawable.ic_result_organized : R.drawable.ic_result_organize);
        ImageView icon = button.icon;
        icon.setImageTintList(ColorStateList.valueOf(color));
        TextView label = button.label;
        label.setTextColor(color);
        label.setText(view.context().getString(organized ? R.string.result_switch_organize_undo : R.string.result_switch_organize));
        View root = button.root;
        root.setContentDescription(label.getText());
        button.progress.setVisibility(pending ? View.VISIBLE : View.GONE);
        icon.setVisibility(pending ? View.INVISIBLE : View.VISIBLE);
        root.setSelected(organized);
        root.setEnabled(!pending);
        // The options are disabled only when the organized state holds and a documentKey is set.
        // Organizing by task id alone leaves them usable.
        organizeView.setOptionsEnabled(!state || documentKey == null);
    }

    // ----------------------------------------------------------------
    // 候选项刷新
    // ----------------------------------------------------------------

    public final void refreshOptions() {
        if (organizeView == null) return;

        // Candidate switching needs a delivered result whose snapshot still matches the editor.
        boolean captured = displayState.resultDelivered && editorSnapshot.matchesEditor();
        ArrayList<String> options = new ArrayList<>(4);
        options.add("asr");
        options.add("polish");
        options.add("translation");
        // "rewrite" is offered only under the same condition and only when the session has a
        // rewrite source.
        if (displayState.resultDelivered && editorSnapshot.matchesEditor()
                && !isBlank(displayState.session.rewriteSource)) {
            options.add("rewrite");
        }
        organizeView.setOptions(options);
        boolean capturedOrSelection = captured || documentKey != null;
        boolean organizedShown = isCurrentOrganized() && capturedOrSelection;

        // Example: when organized text is shown nothing is highlighted. Otherwise an existing
        // selectedType wins if captured is true, and if not, outputMode ordinal 0 gives "asr", 2
        // gives "translation" and any other ordinal gives "polish".
        String selectedType = organizedShown
                ? null
                : (captured && displayState.selectedType != null
                ? displayState.selectedType
                : (displayState.outputMode.ordinal() == 0
                        ? "asr"
                        : displayState.outputMode.ordinal() == 2 ? "translation" : "polish"));

        organizeView.setSelected(selectedType);
        organizeView.setPending(translateCallbackId < 0 ? null : "translation");
        // The option buttons are updated before the organize button, which reads the same task and
        // panel state.
        updateOptionsButtons();
        updateOrganizeView();
    }

    // ----------------------------------------------------------------
    // 提交
    // ----------------------------------------------------------------

    public final boolean replaceCommitted(String reason, String text) {
        // The snapshot's selectionStart is used as the end offset of the committed text, and its
        // selectionEnd as the expected document length (negative when unknown).
        String oldText = editorSnapshot.text;
        int oldEnd = editorSnapshot.selectionStart;
        int oldLen = editorSnapshot.selectionEnd;
        // If the snapshot no longer matches the editor, the result panel is closed instead of
        // editing text that may have moved.
        if (!editorSnapshot.matchesEditor()) {
            Logger.INSTANCE.w(TAG, "result switch: skip, cause=commit_context_invalid"
                    + " reason=" + reason);
            FunAudioInputMethodService service = controller.service;
            service.closeResultSilently("anchor_lost");
            service.dismissResultPanel();
            return false;
        }
        // The edit is flagged as programmatic on the service before any InputConnection call
        // changes the field.
        controller.service.markProgrammaticEdit();
        FunAudioInputMethodService service = controller.service;
        // 替换编辑框中已提交的旧文本；取不到全文时退回按光标前文本定位，
        // 两种方式都失败则视为锚点丢失。
        if (oldText != null && !oldText.isEmpty() && text != null) {
            InputConnection connection = textEditor.getInputConnection();
            if (connection != null) {
                int length = oldText.length();
                ExtractedText extracted = null;
                try {
                    // Any exception leaves extracted null, which sends the replacement to the
                    // cursor-based path below.
                    extracted = connection.getExtractedText(new ExtractedTextRequest(), 0);
                } catch (Throwable ignored) {
                }
                replace:
                {
                    CharSequence documentText;
                    // The extracted path also needs a positive end offset. An end of 0 or less
                    // uses the cursor-based path.
                    if (extracted != null && (documentText = extracted.text) != null && oldEnd > 0) {
                        int docLen = documentText.length();
                        // Example: old text "hello" (5 chars) ending at 12 gives oldStart 7, and
                        // the document slice 7..12 must equal "hello".
                        int oldStart = oldEnd - length;
                        // Any of these checks failing counts as a mismatch: a known document
                        // length that differs, a range outside the extracted text, or text in that
                        // range that differs.
                        if ((oldLen >= 0 && docLen != oldLen) || oldStart < 0 || oldEnd > docLen
                                || !oldText.contentEquals(extracted.text.subSequence(oldStart, oldEnd))) {
                            Logger.INSTANCE.w("TextEditor",
                                    "replaceCommittedAnchored: skip, cause=anchor_mismatch docLen=" + docLen
                                            + " snapshotDocLen=" + oldLen + " snapshotEnd=" + oldEnd
                                            + " oldLen=" + length);
                        } else {
                            // True when the caret was no longer at the end of the committed text.
                            // It is only logged.
                            boolean cursorRestored = extracted.selectionStart != oldEnd || extracted.selectionEnd != oldEnd;
                            int startOffset = extracted.startOffset;
                            // Extracted offsets are relative to startOffset, so it is added to get
                            // editor positions for setSelection.
                            int rangeStart = oldStart + startOffset;
                            int rangeEnd = startOffset + oldEnd;
                            connection.beginBatchEdit();
                            // batchDepth mirrors the batch nesting. The finally blocks undo it and
                            // run deferred work even when the commit throws.
                            textEditor.batchDepth++;
                            boolean rangeSelected;
                            boolean replaced;
                            try {
                                rangeSelected = connection.setSelection(rangeStart, rangeEnd);
                                // commitText with 1 replaces the selected range and leaves the
                                // caret after the new text.
                                replaced = rangeSelected && connection.commitText(text, 1);
                                if (!replaced && rangeSelected) {
                                    // If the commit was rejected after selecting, the selection
                                    // collapses to the range end so the old text is not left
                                    // highlighted.
                                    connection.setSelection(rangeEnd, rangeEnd);
                                }
                            } finally {
                                try {
                                    connection.endBatchEdit();
                                } finally {
                                    textEditor.batchDepth--;
                                    textEditor.runPending();
                                }
                            }
                            if (replaced) {
                                Logger.INSTANCE.i("TextEditor", "replaceCommittedAnchored: oldLen=" + length
                                        + " newLen=" + text.length() + " cursorRestored=" + cursorRestored
                                        + " mode=selection_commit");
                                // Skips the shared failure tail and goes on to move the snapshot
                                // forward.
                                break replace;
                            }
                            Logger.INSTANCE.w("TextEditor",
                                    "replaceCommittedAnchored: skip, cause=replace_rejected rangeSelected="
                                            + rangeSelected);
                        }
                    } else {
                        // Without extracted text, the caret must have no selection and the text
                        // right before it must end with the old text.
                        CharSequence selectedText = connection.getSelectedText(0);
                        CharSequence textBeforeCursor = connection.getTextBeforeCursor(length, 0);
                        if ((selectedText != null && selectedText.length() > 0) || textBeforeCursor == null
                                || textBeforeCursor.length() < length
                                || !oldText.contentEquals(textBeforeCursor.subSequence(
                                textBeforeCursor.length() - length, textBeforeCursor.length()))) {
                            Logger.INSTANCE.w("TextEditor",
                                    "replaceCommittedAnchored: skip, cause=cursor_not_anchored (no extracted text)");
                        } else {
                            // These positions come straight from the snapshot without any
                            // startOffset, and the selection is checked again below before
                            // committing.
                            int oldStart = oldEnd - length;
                            if (oldStart < 0) {
                                Logger.INSTANCE.w("TextEditor",
                                        "replaceCommittedAnchored: skip, cause=invalid_snapshot (no extracted text)");
                            } else {
                                connection.beginBatchEdit();
                                textEditor.batchDepth++;
                                boolean rangeSelected;
                                boolean replaced;
                                try {
                                    rangeSelected = connection.setSelection(oldStart, oldEnd);
                                    CharSequence rangeText = rangeSelected ? connection.getSelectedText(0) : null;
                                    // The text actually selected is compared with the old text
                                    // once more, so a range that has shifted is not overwritten.
                                    replaced = rangeText != null && oldText.contentEquals(rangeText)
                                            && connection.commitText(text, 1);
                                    if (!replaced && rangeSelected) {
                                        connection.setSelection(oldEnd, oldEnd);
                                    }
                                } finally {
                                    try {
                                        connection.endBatchEdit();
                                    } finally {
                                        textEditor.batchDepth--;
                                        textEditor.runPending();
                                    }
                                }
                                if (replaced) {
                                    Logger.INSTANCE.i("TextEditor",
                                            "replaceCommittedAnchored: fallback replace oldLen=" + length
                                                    + " newLen=" + text.length() + " mode=selection_commit");
                                    break replace;
                                }
                                Logger.INSTANCE.w("TextEditor",
                                        "replaceCommittedAnchored: skip, cause=replace_rejected rangeSelected="
                                                + rangeSelected + " mode=fallback_selection_commit");
                            }
                        }
                    }
                    // Shared failure tail for a mismatch or a rejected replace on either path: the
                    // result panel is closed and the method reports failure.
                    Logger.INSTANCE.w(TAG, "result switch: skip, cause=anchor_lost reason=" + reason);
                    service.closeResultSilently("anchor_lost");
                    service.dismissResultPanel();
                    return false;
                }
                // Example: old text 5 chars and new text 8 chars give delta 3, so an end of 12
                // becomes 15 and a document length of 30 becomes 33. A non-positive end is taken
                // from the editor's current selection end instead.
                int signedLengthDelta = text.length() - oldText.length();
                int newCaptureEditorState = oldEnd > 0 ? oldEnd + signedLengthDelta : textEditor.getSelectionEnd();
                int newMatchesEditor = oldLen >= 0 ? oldLen + signedLengthDelta : -1;
                editorSnapshot.text = text;
                editorSnapshot.selectionStart = newCaptureEditorState;
                editorSnapshot.selectionEnd = newMatchesEditor;
                String taskId = displayState.session.note;
                ModificationTracker modificationTracker = service.modificationTracker;
                if (modificationTracker != null) {
                    // The tracker, when present, is told about the replacement.
                    modificationTracker.rebaseOnSelfReplace(taskId, oldText, text);
                }
                return true;
            }
            // Without a connection, control falls through to the failure tail. The tail is also
            // reached when the old text is empty or the new text is null.
            Logger.INSTANCE.w("TextEditor", "replaceCommittedAnchored: skip, cause=ic_null");
        }
        Logger.INSTANCE.w(TAG, "result switch: skip, cause=anchor_lost reason=" + reason);
        service.closeResultSilently("anchor_lost");
        service.dismissResultPanel();
        return false;
    }

    // ----------------------------------------------------------------
    // 清理
    // ----------------------------------------------------------------

    public final void clearPending() {
        // Removing both runnables first keeps a queued timeout or retry from acting after the
        // request is gone.
        mainHandler.removeCallbacks(timeoutRunnable);
        mainHandler.removeCallbacks(retryRunnable);
        organizeRequestId = -1;
        organizeTaskId = null;
        sourceText = null;
        requestStartTime = 0;
        organizeRequest = null;
        selectionSnapshot = null;
        sourceKey = null;
    }
}
