/*
 * Bridges a native voice-input core library (loaded in the static block) to Java: it exposes
 * static wrappers for settings, text translation and organizing, dictation styles and per-task
 * result editing, plus per-instance recording control. One lazily created main host initializes
 * the core and registers the native callbacks. Other instances reuse its init result and compete
 * for a single recording lease kept in the shared OWNERS tracker. A recording goes from acquire
 * (explicit or implicit) to native start, then finishNativeStart marks the session ready, a stop
 * arms a 60 s result timeout, and cancel or releaseSession ends it. Native events enter through
 * the private onNative* methods, are posted to the main looper and reach a callback only if the
 * task still maps to a live session whose callback is unchanged; where both locks are held,
 * ENGINE_LOCK is always taken before the OWNERS monitor.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.ui.widgets.QaSearchPanelView;
import com.velriria.funaudio.cosyvoice.ui.adapters.SkillStylePreset;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * 语音输入 JNI wrapper。
 *
 * <p>releaseSession() 释放 lease；destroy() 只释放 callback/handler，不等同于 JNI teardown。
 */
public class VoiceInputManager {

    /**
     * Log tag shared by the empty-subscriber stop path and the deferred re-prepare that follows
     * it.
     */
    private static final String TAG_EMPTY_SUB = "AudioEmptySubscriber";
    /**
     * Wait between stopping audio in handleEmptySubscriber and running prepareIfIdle;
     * prepareIfIdle re-checks owner, recording and subscribers when it runs, so the delay only
     * postpones the attempt and never forces it.
     */
    private static final long PREPARE_DELAY_MS = 350L;
    public static final int ORGANIZE_SCOPE_SEGMENT = 0;
    public static final int ORGANIZE_SCOPE_DOCUMENT = 1;
    public static final int HISTORY_RETRY_ERROR_AUDIO_MISSING = -1002;
    /**
     * Passed to notifyStartRejected when no lease can be taken, either in prepareNativeStart or in
     * retryRecording.
     */
    public static final int ERROR_SESSION_BUSY = -2001;
    /**
     * Passed to notifyStartRejected when the native start throws a RuntimeException or when
     * finishNativeStart finds no usable task id after starting.
     */
    public static final int ERROR_START_FAILED = -2002;
    /**
     * Serializes native engine calls with the session checks that guard them: acquire, start,
     * stop, cancel, release, configuration, timeouts and delivery all run under it, as does the
     * lazy creation of mainHost.
     */
    private static final Object ENGINE_LOCK = new Object();
    /**
     * Single tracker shared by every instance; this class reads its current, sessions and snapshot
     * fields directly and does so only while holding the OWNERS monitor.
     */
    private static final VoiceSessionTracker OWNERS = new VoiceSessionTracker();
    /**
     * Created once by getMainHost and the only instance built with nativeHost true;
     * tryAcquireSession, destroy and setCallback all refuse it, so it never owns a session.
     */
    private static VoiceInputManager mainHost;

    static {
        // Runs at class initialization, so the library is loaded before any native method below
        // can be called, including nativeInitCore in the host constructor.
        System.loadLibrary("voiceinput-core");
    }

    /**
     * Main-looper handler used for both translate and organize results, so their listeners always
     * run on the main thread.
     */
    private static final Handler TRANSLATE_MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * incrementAndGet makes the first id 1 and keeps ids unique for the life of the process.
     */
    private static final AtomicLong TRANSLATE_REQUEST_SEQUENCE =
        new AtomicLong();
    /**
     * Pending translate listeners keyed by request id; an entry leaves the map exactly once,
     * either when its result is delivered or through cancelTranslateCallback, and a result that
     * finds no entry is logged and dropped.
     */
    private static final ConcurrentHashMap<Long, TimedEventCallback> TRANSLATE_CALLBACKS =
        new ConcurrentHashMap<>();
    /**
     * Pending organize listeners, with the same one-shot removal rule as the translate map.
     */
    private static final ConcurrentHashMap<Long, EventCallback> ORGANIZE_CALLBACKS =
        new ConcurrentHashMap<>();
    /**
     * Copy-on-write list, so onNativeHistoryDataResult can iterate while other threads add or
     * remove listeners without a ConcurrentModificationException.
     */
    private static final List<StatusCallback> historyDataResultListeners =
        new CopyOnWriteArrayList<>();

    /**
     * The map removal happens inside the posted runnable, not when the result arrives, so a
     * cancelOrganizeCallback that runs on any thread before the runnable wins and the result is
     * dropped as stale.
     */
    private static void onNativeOrganizeResult(long requestId, int status, String organizedText) {
        TRANSLATE_MAIN_HANDLER.post(() -> {
            EventCallback callback = ORGANIZE_CALLBACKS.remove(requestId);
            if (callback == null) {
                Logger.INSTANCE.w("VoiceInputManager", "drop stale organize result: requestId=" + requestId);
                return;
            }
            callback.onEvent(status, requestId, organizedText);
        });
    }

    /**
     * Same as the organize path: a translate result that arrives after cancelTranslateCallback, or
     * for an id that was never registered, is only logged.
     */
    private static void onNativeTranslateResult(long requestId, int status, String result) {
        TRANSLATE_MAIN_HANDLER.post(() -> {
            TimedEventCallback callback =
                TRANSLATE_CALLBACKS.remove(requestId);
            if (callback == null) {
                Logger.INSTANCE.w(
                    "VoiceInputManager",
                    "drop stale translate result: requestId=" + requestId);
                return;
            }
            callback.onTimedEvent(status, requestId, result);
        });
    }

    /**
     * Always the application context, which lives as long as the process, whatever context the
     * caller passed in.
     */
    private final Context context;
    private final boolean nativeHost;
    /**
     * Non-host instances copy the main host's result at construction; tryAcquireSession refuses
     * every lease while this is false.
     */
    private final boolean coreInitialized;
    /**
     * Volatile because posted runnables on the main thread and deliverTask read it without taking
     * ENGINE_LOCK.
     */
    private volatile boolean destroyed;
    /**
     * Volatile and compared by identity at delivery time: each posted event captures the callback
     * first and is dropped if the callback was replaced before the runnable ran.
     */
    private volatile VoiceCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Message handed to notifyStartRejected; cleared on a successful acquire, set on busy or
     * failed starts.
     */
    private volatile String lastStartFailure;
    /**
     * Handle to the currently armed timeout runnable, kept only so clearResultTimeout can remove
     * it from mainHandler.
     */
    private Runnable resultTimeout;

    /**
     * Maps the native int to SpeechState by array index and accepts only 0..3; anything else, for
     * example 7 or -1, is logged and treated as IDLE. Because values()[stateValue] is used,
     * SpeechState must keep at least four constants whose order matches the native values. The
     * resulting event goes only to the current session's callback.
     */
    private void onNativeStatusChanged(final int stateValue) {
        final SpeechState state;
        if (stateValue >= 0 && stateValue < 4) {
            state = SpeechState.values()[stateValue];
        } else {
            Logger.INSTANCE.w("SpeechState", "fromNative: unknown native value=" + stateValue + ", fallback to IDLE");
            state = SpeechState.IDLE;
        }
        postInformational(callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            // Status events for a coordinator that no longer owns a live session are ignored
            // entirely, including the logs below.
            if (!voiceCoordinator.isOwnedAndAlive()) {
                return;
            }
            Logger.INSTANCE.d("VoiceCoordinator", "onStatusChanged: state=" + state);
            // Case labels are ordinals, so reordering SpeechState constants silently changes which
            // branch runs; only ordinal 2 changes the UI.
            switch (state.ordinal()) {
                case 0:
                    break;

                case 1:
                    Logger.INSTANCE.d("VoiceCoordinator", "onStatusChanged: RECORDING (waiting WS)");
                    break;

                case 2:
                    // The recording status is shown only while the coordinator still considers
                    // itself recording, so a late status event after stop does not overwrite a
                    // later panel state.
                    if (voiceCoordinator.recording) {
                        VoiceInputView panel = voiceCoordinator.panel;
                        panel.showStatus(panel.getContext().getString(R.string.aicvc_voice_recording_status));
                    }
                    break;

                case 3:
                    Logger.INSTANCE.d("VoiceCoordinator", "onStatusChanged: STOP (waiting server done)");
                    break;

                default:
                    Logger.INSTANCE.w("VoiceCoordinator", "onStatusChanged: unhandled state=" + state + " (SpeechState extended? sync this switch)");
                    break;
            }
        });
    }

    /**
     * Errors carrying a task id go through postTask with both requireCurrent and the error-task
     * matching rule; errors without one cannot be matched to a task and are handed to
     * handleUntrackedVoiceError on the main thread.
     */
    private void onNativeVoiceError(String taskId, int errorCode, String errorMessage) {
        if (taskId == null || taskId.isEmpty()) {
            VoiceSession session = OWNERS.getCurrent();
            // The session and its callback are captured here, on the calling thread, so
            // handleUntrackedVoiceError can tell whether either changed before the posted runnable
            // ran.
            VoiceCallback callbackRef = session != null ? session.manager.callback : null;
            mainHandler.post(() -> handleUntrackedVoiceError(callbackRef, session, errorCode));
        } else {
            postTask(taskId, true, true,
                callbackRef -> ((VoiceCoordinator) callbackRef).onErrorWithTaskId(errorCode, taskId, errorMessage));
        }
    }

    /** 处理没有 taskId 的 native 错误：仅在当前录音器确实失败时上报。 */
    private void handleUntrackedVoiceError(VoiceCallback callbackRef, VoiceSession session, int errorCode) {
        // An untracked error is reported only when every check holds: the callback is unchanged,
        // the session is current, ready, not stop-requested and not failed, its task id equals the
        // newest id in the native recent list, and native reports the audio as failed. Then
        // recording is stopped offline and the coordinator gets the task id followed by error -14;
        // in any other case the error is only logged.
        synchronized (ENGINE_LOCK) {
            // callbackRef is non-null only when session was non-null at capture time, so the
            // short-circuit keeps session.manager from being read on a null session.
            if (callbackRef != null && session.manager.callback == callbackRef) {
                if (OWNERS.isCurrent(session)) {
                    // Both native queries run before the OWNERS monitor is taken, so no JNI call
                    // happens while that monitor is held.
                    boolean audioFailed = nativeIsVoiceAudioFailed();
                    String recentTaskIds = nativeGetRecentTaskIds();
                    boolean recorderFailed;
                    // isCurrent is checked again together with the session fields inside one
                    // OWNERS block, so they are read as a consistent set.
                    synchronized (OWNERS) {
                        String sessionTaskId;
                        recorderFailed = OWNERS.isCurrent(session) && session.ready && !session.stopRequested
                            && !session.failed && (sessionTaskId = session.currentTaskId) != null
                            && sessionTaskId.equals(VoiceSessionTracker.extractTaskId(recentTaskIds))
                            && audioFailed;
                    }
                    if (recorderFailed) {
                        Logger.INSTANCE.e("VoiceInputManager",
                            "current recorder failed sessionId=" + session.sequence + " taskId=" + session.currentTaskId);
                        session.manager.nativeStopRecordingOffline();
                        String sessionTaskId = session.currentTaskId;
                        VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
                        // The task id is announced before the error so the coordinator already
                        // tracks the task the error refers to.
                        voiceCoordinator.onTaskIdAvailable(sessionTaskId);
                        voiceCoordinator.onErrorWithTaskId(-14, session.currentTaskId, "Microphone recording failed");
                        return;
                    }
                }
            }
            // Reached for every rejected case, including a session that is healthy when the native
            // audio did not fail.
            Logger.INSTANCE.w("VoiceInputManager", "drop unidentified voice error errorCode=" + errorCode);
        }
    }

    /**
     * The batch is cloned at arrival, so later changes to the native-supplied array cannot reach
     * the delivered copy; a null batch becomes an empty array. The session does not need to be
     * current, but the coordinator must still accept the task.
     */
    private void onNativeIntentResult(String taskId, String[] batch) {
        String[] safeBatch = batch != null ? batch.clone() : new String[0];
        postTask(taskId, false, false, callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            Logger.INSTANCE.d("VoiceCoordinator", "onIntentResult: taskId=" + taskId
                + ", intentCount=" + (safeBatch != null ? safeBatch.length : 0));
            if (voiceCoordinator.acceptsTask(taskId)) {
                ResultPipeline pipeline = voiceCoordinator.resultPipeline;
                if (pipeline != null) {
                    pipeline.onIntentResult(taskId, safeBatch);
                }
            }
        });
    }

    /**
     * Volume goes to the current session only and moves the level meter only while the coordinator
     * is recording.
     */
    private void onNativeVolumeChanged(final float level) {
        postInformational(callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (voiceCoordinator.isOwnedAndAlive() && voiceCoordinator.recording) {
                voiceCoordinator.panel.setLevel(level);
            }
        });
    }

    /**
     * Final QA answer for an accepted task in QA mode: it replaces whatever partial chunks were
     * accumulated, shows the answer as final, clears the session and recording flags, releases the
     * coordinator's lease and ends the QA UI, in that order.
     */
    private void onNativeQaResult(String taskId, String answer) {
        postTask(taskId, false, false, callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (voiceCoordinator.qaMode && voiceCoordinator.acceptsTask(taskId)) {
                Logger.INSTANCE.i("VoiceCoordinator", "onQaResult: taskId=" + taskId + ", answer_len="
                    + (answer != null ? answer.length() : 0));
                // Reset before appending so the final text replaces the streamed partial answer
                // instead of being added to it.
                voiceCoordinator.qaAnswer.setLength(0);
                if (answer != null) {
                    voiceCoordinator.qaAnswer.append(answer);
                }
                QaSearchPanelView qaPanel = voiceCoordinator.qaPanel;
                if (qaPanel != null) {
                    qaPanel.showAnswer(voiceCoordinator.qaAnswer.toString(), true);
                }
                voiceCoordinator.sessionActive = false;
                voiceCoordinator.recording = false;
                voiceCoordinator.inputManager.releaseSession();
                voiceCoordinator.panel.setQaActive(false);
                voiceCoordinator.onQaFinished();
            }
        });
    }

    /**
     * Partial QA chunks require the session to be current; empty or null chunks are skipped, but
     * the panel is still refreshed with the accumulated answer, marked not final.
     */
    private void onNativeQaPartialResult(String taskId, String answerChunk) {
        postTask(taskId, true, false, callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (voiceCoordinator.qaMode && voiceCoordinator.isCurrentTask(taskId)) {
                if (answerChunk != null && !answerChunk.isEmpty()) {
                    voiceCoordinator.qaAnswer.append(answerChunk);
                }
                QaSearchPanelView qaPanel = voiceCoordinator.qaPanel;
                if (qaPanel != null) {
                    qaPanel.showAnswer(voiceCoordinator.qaAnswer.toString(), false);
                }
            }
        });
    }

    /**
     * Partial ASR text is shown only outside QA mode, for the current task, with the panel visible
     * and recording; the full partial string is passed each time.
     */
    private void onNativeAsrPartialResult(String taskId, String text) {
        postTask(taskId, true, false, callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (voiceCoordinator.isCurrentTask(taskId) && !voiceCoordinator.qaMode
                && voiceCoordinator.isPanelVisible() && voiceCoordinator.recording) {
                voiceCoordinator.panel.setText(text);
            }
        });
    }

    /**
     * Same gating as ASR partials except QA mode is not checked; the type argument takes no part
     * in the decision.
     */
    private void onNativeLLMPartialResult(String taskId, String text, int type) {
        postTask(taskId, true, false, callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (voiceCoordinator.isCurrentTask(taskId) && voiceCoordinator.isPanelVisible()
                && voiceCoordinator.recording) {
                voiceCoordinator.panel.setText(text);
            }
        });
    }

    /**
     * Builds the QA question as committed text plus the current segment. Trace: (0,"hel",0) shows
     * "hel"; (0,"hello",0) replaces it with "hello"; (1,"wor",0) commits "hello" because the index
     * changed and shows "hellowor"; (1,"world",1) is final, so committed becomes "helloworld", the
     * segment empties and "helloworld" is shown. A null text counts as "".
     */
    private void onNativeAsrIntermediate(String taskId, int segmentIndex, String text, int segmentFinal) {
        postTask(taskId, true, false, callbackRef -> {
            boolean isFinal = segmentFinal != 0;
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (voiceCoordinator.qaMode && voiceCoordinator.isCurrentTask(taskId)) {
                String segmentText = text != null ? text : "";
                // 新分段开始时，先把上一段未提交的文本并入已提交文本
                if (segmentIndex != voiceCoordinator.intermediateSegment) {
                    if (!voiceCoordinator.intermediateText.isEmpty()) {
                        voiceCoordinator.committedText = voiceCoordinator.committedText + voiceCoordinator.intermediateText;
                    }
                    voiceCoordinator.intermediateSegment = segmentIndex;
                }
                voiceCoordinator.intermediateText = segmentText;
                if (isFinal) {
                    voiceCoordinator.committedText = voiceCoordinator.committedText + voiceCoordinator.intermediateText;
                    voiceCoordinator.intermediateText = "";
                }
                String shown = voiceCoordinator.committedText + voiceCoordinator.intermediateText;
                // An empty combined string is not pushed, so the panel keeps whatever question it
                // last showed.
                if (voiceCoordinator.qaPanel != null && !shown.isEmpty()) {
                    voiceCoordinator.qaPanel.updateQuestion(shown);
                }
            }
        });
    }

    /**
     * Done results are used only while the panel is visible and the task is accepted; QA mode
     * sends the text to the QA question, otherwise to the result pipeline. The session need not be
     * current.
     */
    private void onNativeAsrDoneResult(String taskId, String text) {
        postTask(taskId, false, false, callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (voiceCoordinator.isPanelVisible()) {
                Logger.INSTANCE.d("VoiceCoordinator", "onAsrDoneResult: taskId=" + taskId);
                if (voiceCoordinator.acceptsTask(taskId)) {
                    if (voiceCoordinator.qaMode) {
                        QaSearchPanelView qaPanel = voiceCoordinator.qaPanel;
                        if (qaPanel != null) {
                            qaPanel.updateQuestion(text);
                        }
                    } else {
                        ResultPipeline pipeline = voiceCoordinator.resultPipeline;
                        if (pipeline != null) {
                            pipeline.onAsrDone(taskId, text);
                        }
                    }
                }
            }
        });
    }

    /**
     * Translation results follow the done-result gating: visible panel, accepted task, and a
     * pipeline present; otherwise they are dropped.
     */
    private void onNativeAsrTranslationResult(String taskId, String text) {
        postTask(taskId, false, false, callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (voiceCoordinator.isPanelVisible()) {
                Logger.INSTANCE.d("VoiceCoordinator", "onAsrTranslationResult: taskId=" + taskId);
                if (voiceCoordinator.acceptsTask(taskId)) {
                    ResultPipeline pipeline = voiceCoordinator.resultPipeline;
                    if (pipeline != null) {
                        pipeline.onAsrTranslation(taskId, text);
                    }
                }
            }
        });
    }

    /**
     * Native cancel requires the current session and a live owner. It clears the active task and
     * QA mode before notifying the pipeline with reason "native_cancel", then resets the
     * coordinator session.
     */
    private void onNativeCancel(String taskId) {
        postTask(taskId, true, false, callbackRef -> {
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (!voiceCoordinator.isOwnedAndAlive()) {
                return;
            }
            Logger.INSTANCE.i("VoiceCoordinator", "session state changed: from=active to=idle reason=native_cancel");
            voiceCoordinator.activeTaskId = null;
            voiceCoordinator.qaMode = false;
            ResultPipeline pipeline = voiceCoordinator.resultPipeline;
            if (pipeline != null) {
                pipeline.onCancel("native_cancel");
            }
            voiceCoordinator.resetSession();
        });
    }

    /**
     * Only the text length is logged, never the text. Delivery drops the result when the panel is
     * hidden or the task is not accepted. It also proceeds once a final was already received after
     * ownership ended, so later finals for the same task still reach the pipeline. QA sessions
     * ignore it, and the first final switches the panel to processing.
     */
    private void onNativeFinalResult(String taskId, String text, int type) {
        Logger.INSTANCE.i("VoiceInputManager", "Final result: taskId=" + taskId
            + ", textLen=" + (text == null ? 0 : text.length()) + ", type=" + type);
        postTask(taskId, false, false, callbackRef -> {
            new ArrayList<>();
            VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
            if (!voiceCoordinator.isPanelVisible()) {
                Logger.INSTANCE.d("VoiceCoordinator", "drop hidden voice result taskId=" + taskId);
                return;
            }
            if (!voiceCoordinator.acceptsTask(taskId)) {
                Logger.INSTANCE.w("VoiceCoordinator", "onFinalResult dropped: taskId=" + taskId + " type=" + type);
                return;
            }
            if (voiceCoordinator.isOwnedAndAlive() || voiceCoordinator.finalReceived) {
                if (voiceCoordinator.qaMode) {
                    Logger.INSTANCE.d("VoiceCoordinator", "onFinalResult ignored for QA session taskId=" + taskId);
                    return;
                }
                // Before the first final, an inactive session means there is nothing to finish, so
                // the result is dropped.
                if (!voiceCoordinator.sessionActive && !voiceCoordinator.finalReceived) {
                    Logger.INSTANCE.d("VoiceCoordinator", "onFinalResult dropped: no active session taskId=" + taskId);
                    return;
                }
                // Only the first final flips the UI into processing; later finals for the task
                // skip this block and go straight to the pipeline.
                if (!voiceCoordinator.finalReceived) {
                    voiceCoordinator.finalReceived = true;
                    voiceCoordinator.recording = false;
                    voiceCoordinator.finalPending = true;
                    voiceCoordinator.panel.applyPanelState(VoiceSessionCoordinator.PanelStateUpdate.PROCESSING);
                    VoiceInputView panel = voiceCoordinator.panel;
                    panel.showStatus(panel.getContext().getString(R.string.voice_processing_status));
                    ResultPipeline pipeline = voiceCoordinator.resultPipeline;
                    // With a one-shot translation pipeline the first final text is not shown here
                    // and is left to the pipeline.
                    if (pipeline != null && pipeline.isOneShotTranslation()) {
                        Logger.INSTANCE.i("VoiceCoordinator", "first final deferred for one-shot translation taskId=" + taskId);
                    } else {
                        voiceCoordinator.panel.showFinal(text);
                    }
                }
                // Every accepted final, including the first, goes to the pipeline when there is
                // one, and the method ends there.
                ResultPipeline pipeline = voiceCoordinator.resultPipeline;
                if (pipeline != null) {
                    pipeline.onFinalResult(type, taskId, text);
                    return;
                }
                // Without a pipeline, the coordinator's active task is finished only after a final
                // was received and is still pending.
                if (voiceCoordinator.finalReceived && voiceCoordinator.finalPending) {
                    voiceCoordinator.finishTask(voiceCoordinator.activeTaskId);
                }
            }
        });
    }

    /**
     * Unlike the other callbacks this is not posted; listeners run synchronously on the calling
     * thread. Any non-null text forces the code to 0, so native code 5 with text "abc" reaches
     * listeners as 0, while a null text keeps the native code.
     */
    private void onNativeHistoryDataResult(String taskId, String text, int code) {
        Logger.INSTANCE.i("VoiceInputManager", "onNativeHistoryDataResult: taskId=" + taskId + ", text_len="
            + (text != null ? text.length() : 0));
        if (text != null) {
            code = 0;
        }
        for (StatusCallback listener : historyDataResultListeners) {
            listener.onStatus(code, taskId, text);
        }
    }

    /**
     * Stopping the recorder happens on the main thread under ENGINE_LOCK, not on the notifying
     * thread.
     */
    private void onNativeEmptySubscriber() {
        mainHandler.post(this::handleEmptySubscriber);
    }

    /**
     * The subscriber check is repeated under the lock because a subscriber may have joined since
     * the notification; when one exists the stop is refused and no re-prepare is scheduled.
     * Otherwise audio stops and prepareIfIdle runs after PREPARE_DELAY_MS.
     */
    private void handleEmptySubscriber() {
        synchronized (ENGINE_LOCK) {
            if (nativeHasActiveSubscriber()) {
                Logger.INSTANCE.w(TAG_EMPTY_SUB, "stop() 被拒绝：仍有活跃订阅者");
                return;
            }
            Logger.INSTANCE.i(TAG_EMPTY_SUB, "所有订阅者已离开，停止录音器");
            nativeStopAudio();
        }
        mainHandler.postDelayed(this::prepareIfIdle, PREPARE_DELAY_MS);
    }

    /**
     * The callback arrives as a plain Object, so its type is checked before the cast; anything
     * else is logged and dropped, and valid results are posted to the main thread.
     */
    private static void onNativeDictationStyleResult(Object callbackObject, int code, String json) {
        if (!(callbackObject instanceof DictationStyleCallback)) {
            Logger.INSTANCE.e("VoiceInputManager", "onNativeDictationStyleResult: unexpected callback type");
            return;
        }
        DictationStyleCallback styleCallback = (DictationStyleCallback) callbackObject;
        DICTATION_STYLE_MAIN_HANDLER.post(() -> styleCallback.onResult(code, json));
    }

    /**
     * Offline task results are only logged here; nothing is forwarded to a listener.
     */
    private static void onOfflineTaskResult(
        boolean success, String taskId, String asrText, String polishText, String errorCode, String errorMessage) {
        Logger.INSTANCE.i("VoiceInputManager", "onOfflineTaskResult: success=" + success
            + ", taskId=" + taskId
            + ", asr_len=" + (asrText != null ? asrText.length() : 0)
            + ", polish_len=" + (polishText != null ? polishText.length() : 0)
            + ", errorCode=" + errorCode);
    }

    /** 由 native 回调 OGG 缓存拷贝完成，当前不处理。 */
    private static void onNativeOggCacheCopyComplete(int code, String taskId, String path, Object callbackObject) {}

    /** 由 native 回调 OGG 缓存拷贝进度，当前不处理。 */
    private static void onNativeOggCacheCopyProgress(int progress, Object callbackObject) {}

    private static final Handler DICTATION_STYLE_MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // ==================== 历史数据结果回调 ====================

    /**
     * 设置历史数据识别结果监听器（替换已有的全部监听器）。
     *
     * @param listener 监听器，传 null 表示清空全部监听器
     */
    @Deprecated
    public static void setHistoryDataResultListener(
        StatusCallback listener) {
        // Clears all registered listeners first, so a later add keeps only this one; null leaves
        // the list empty.
        historyDataResultListeners.clear();
        if (listener != null) {
            historyDataResultListeners.add(listener);
        }
    }

    /** 添加历史数据识别结果监听器。 */
    public static void addHistoryDataResultListener(
        StatusCallback listener) {
        // Null and already-registered listeners are ignored, so each listener is called at most
        // once per result.
        if (listener == null || historyDataResultListeners.contains(listener)) {
            return;
        }
        historyDataResultListeners.add(listener);
    }

    /** 移除历史数据识别结果监听器。 */
    public static void removeHistoryDataResultListener(
        StatusCallback listener) {
        historyDataResultListeners.remove(listener);
    }

    /**
     * A null or empty task id is logged and never reaches native.
     */
    public static void retryHistoryData(String taskId) {
        if (taskId != null && !taskId.isEmpty()) {
            nativeRetryHistoryData(taskId);
            return;
        }
        Logger.INSTANCE.e("VoiceInputManager", "retryHistoryData: invalid taskId");
    }

    /** 设置 env override 环境字符串。 */
    public static void applyEnvOverride(String envOverride) {
        nativeSetEnvOverride(envOverride);
    }

    /** JNI 调试模式开关。 */
    public static void setDebugMode(boolean enabled) {
        nativeSetDebugMode(enabled);
    }

    /** JNI 调试模式查询。 */
    public static boolean isDebugMode() {
        return nativeIsDebugMode();
    }

    public static boolean isVoiceAudioSubscribed() {
        return nativeIsVoiceAudioSubscribed();
    }

    public static void setPunctMode(int punctMode) {
        nativeSetPunctMode(punctMode);
    }

    public static void setPolishLevel(String polishLevel) {
        nativeSetPolishLevel(polishLevel);
    }

    public static void setPolishStyle(String polishStyle) {
        nativeSetPolishStyle(polishStyle);
    }

    /** 把已保存的语音偏好（标点、润色级别、润色风格）同步到 native 核心。 */
    public static void applyVoicePreferencesToCore(Context context) {
        // Every preference is pushed to native, even when unchanged.
        int punctMode = AppPreferences.INSTANCE.getPunctuationMode(context).getValue();
        setPunctMode(punctMode);
        String polishLevel = AppPreferences.INSTANCE.getPolishLevel(context).getEngineLevel();
        setPolishLevel(polishLevel);
        AppPreferences.OutputMode mode = AppPreferences.INSTANCE.getOutputMode(context);
        String style;
        // Only STYLE output mode sends a style; a missing or empty stored style falls back to
        // "guwen", and any other mode clears the style with "".
        if (mode == AppPreferences.OutputMode.STYLE) {
            style = AppPreferences.INSTANCE.getPolishStyle(context);
            if (style == null || style.isEmpty()) {
                style = "guwen";
            }
            setPolishStyle(style);
            // The preset lookup uses the raw stored value, not the fallback, and styles are
            // refreshed only when that lookup yields no polish style.
            if (SkillStylePreset.fromPolishStyle(AppPreferences.INSTANCE.getPolishStyle(context)).polishStyle() == null) {
                DictationStyleManager.INSTANCE.refreshStylesIfNeeded(context);
            }
        } else {
            style = "";
            setPolishStyle("");
        }
        Logger.INSTANCE.i("VoiceInputManager",
            "voice preferences applied: punct=" + punctMode + " level=" + polishLevel + " mode=" + mode.getValue()
                + " style=" + style);
    }

    public static void addDictationStyleAsync(String name, String description, DictationStyleCallback callback) {
        // Only the lengths of name and description are logged, not their contents.
        Logger.INSTANCE.d("VoiceInputManager", "addDictationStyleAsync nameLen=" + (name == null ? 0 : name.length())
            + " descLen=" + (description != null ? description.length() : 0));
        nativeAddDictationStyle(name, description, callback);
    }

    public static void updateDictationStyleAsync(String styleId, String name, String description,
                                                 DictationStyleCallback callback) {
        Logger.INSTANCE.d("VoiceInputManager", "updateDictationStyleAsync styleId=" + styleId
            + " nameLen=" + (name == null ? 0 : name.length())
            + " descLen=" + (description != null ? description.length() : 0));
        nativeUpdateDictationStyle(styleId, name, description, callback);
    }

    public static void deleteDictationStyleAsync(String styleId, DictationStyleCallback callback) {
        Logger.INSTANCE.d("VoiceInputManager", "deleteDictationStyleAsync styleId=" + styleId);
        nativeDeleteDictationStyle(styleId, callback);
    }

    public static void getDictationStylesAsync(int pageNo, int pageSize, DictationStyleCallback callback) {
        Logger.INSTANCE.d("VoiceInputManager", "getDictationStylesAsync pageNo=" + pageNo + " pageSize=" + pageSize);
        nativeGetDictationStyles(pageNo, pageSize, callback);
    }

    /**
     * Callers take an id here and pass it to translateAsync; ids only increase, so a fresh id
     * never collides with a pending one.
     */
    public static long nextTranslateRequestId() {
        return TRANSLATE_REQUEST_SEQUENCE.incrementAndGet();
    }

    /**
     * The listener is registered before the native call, so even an immediate result finds it. A
     * null listener, or an id that is still pending, is rejected without calling native, and the
     * earlier listener is left in place.
     */
    public static void translateAsync(long requestId, String text, String sourceLang, String targetLang,
                                      TimedEventCallback listener) {
        if (listener == null) {
            Logger.INSTANCE.e("VoiceInputManager", "translateAsync rejected: listener=null requestId=" + requestId);
            return;
        }
        if (TRANSLATE_CALLBACKS.putIfAbsent(requestId, listener) != null) {
            Logger.INSTANCE.e("VoiceInputManager", "translateAsync rejected: duplicate requestId=" + requestId);
            return;
        }
        nativeTranslateAsync(requestId, text, sourceLang, targetLang);
    }

    /**
     * True only when a listener was still pending; this removes the Java listener and makes no
     * native call.
     */
    public static boolean cancelTranslateCallback(long requestId) {
        return TRANSLATE_CALLBACKS.remove(requestId) != null;
    }

    /**
     * Same registration rules as translateAsync: no native call for a null listener or a duplicate
     * pending id.
     */
    public static void organizeTextAsync(long requestId, String text, EventCallback listener) {
        if (listener == null) {
            Logger.INSTANCE.e("VoiceInputManager", "organizeTextAsync rejected: listener=null requestId=" + requestId);
            return;
        }
        if (ORGANIZE_CALLBACKS.putIfAbsent(requestId, listener) != null) {
            Logger.INSTANCE.e("VoiceInputManager", "organizeTextAsync rejected: duplicate requestId=" + requestId);
            return;
        }
        nativeOrganizeTextAsync(requestId, text);
    }

    public static boolean cancelOrganizeCallback(long requestId) {
        return ORGANIZE_CALLBACKS.remove(requestId) != null;
    }

    public static int getOrganizeMaxInputLength() {
        return nativeGetOrganizeMaxInputLength();
    }

    public static int getOrganizeScope() {
        return nativeGetOrganizeScope();
    }

    public static String getRecentTaskIds() {
        return nativeGetRecentTaskIds();
    }

    /**
     * Null or empty inputs and a null native answer all become "", so callers never see null.
     */
    public static String getAlternativeText(String taskId, String type) {
        if (taskId != null && !taskId.isEmpty() && type != null) {
            String text = nativeGetAlternativeText(taskId, type);
            if (text != null) {
                return text;
            }
        }
        return "";
    }

    /**
     * Normalizes the same way as getAlternativeText: invalid input or a null native answer yields
     * "".
     */
    public static String getDisplayedResultType(String taskId) {
        if (taskId != null && !taskId.isEmpty()) {
            String type = nativeGetDisplayedResultType(taskId);
            if (type != null) {
                return type;
            }
        }
        return "";
    }

    /**
     * Returns -1 without calling native when the task id is empty or the type is null; otherwise
     * the native result is passed through.
     */
    public static int selectDisplayedResult(String taskId, String type) {
        if (taskId != null && !taskId.isEmpty() && type != null) {
            return nativeSelectDisplayedResult(taskId, type);
        }
        return -1;
    }

    /**
     * -1 on invalid arguments without a native call; otherwise the native status.
     */
    public static int updateDisplayedText(String taskId, String text) {
        if (taskId != null && !taskId.isEmpty() && text != null) {
            return nativeUpdateDisplayedText(taskId, text);
        }
        return -1;
    }

    /**
     * Every string argument must be non-null and the task id non-empty, or -1 comes back without a
     * native call.
     */
    public static int updateTypedResult(String taskId, String type, String text, boolean selected) {
        if (taskId != null && !taskId.isEmpty() && type != null && text != null) {
            return nativeUpdateTypedResult(taskId, type, text, selected);
        }
        return -1;
    }

    /**
     * Native returns an int and only 1 counts as true; an invalid task id is false without a
     * native call.
     */
    public static boolean hasIntentSwitchAvailable(String taskId) {
        return taskId != null && !taskId.isEmpty() && nativeHasIntentSwitchAvailable(taskId) == 1;
    }

    public static VoiceSessionTracker ownerRules() {
        return OWNERS;
    }

    /** 创建非主壳的 VoiceInputManager。 */
    public static VoiceInputManager createOwner(Context context) {
        return new VoiceInputManager(context);
    }

    /**
     * Calls getMainHost first, so creating any owner makes sure the host exists and the core init
     * has run exactly once; this constructor makes no native call of its own.
     */
    public VoiceInputManager(Context context) {
        this.context = context.getApplicationContext();
        nativeHost = false;
        coreInitialized =
            getMainHost(context).coreInitialized;
    }

    /**
     * Order matters: the context is registered before core init, and callbacks are registered even
     * when init fails, which is only logged.
     */
    private VoiceInputManager(Context context, boolean nativeHost) {
        this.context = context.getApplicationContext();
        this.nativeHost = nativeHost;
        nativeRegisterContext(this.context);
        coreInitialized = nativeInitCore();
        if (!coreInitialized) {
            Logger.INSTANCE.e("VoiceInputManager", "nativeInitCore failed! Core module not initialized.");
        }
        nativeSetCallbacks();
    }

    /**
     * Only the first caller's context is used to build the host; later calls return the same
     * instance whatever context they pass.
     */
    public static VoiceInputManager getMainHost(Context context) {
        synchronized (ENGINE_LOCK) {
            if (mainHost == null) {
                mainHost =
                    new VoiceInputManager(context, true);
            }
            return mainHost;
        }
    }

    /** 当前没有其他 manager 持有 session 时才允许修改配置。 */
    private boolean allowConfiguration() {
        if (!destroyed) {
            boolean allowed;
            synchronized (OWNERS) {
                VoiceSession current = OWNERS.current;
                allowed = current == null || current.manager == this;
            }
            if (allowed) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only while the tracker's current session belongs to this manager and the manager is not
     * destroyed.
     */
    public boolean isSessionOwner() {
        if (!destroyed) {
            boolean owner;
            synchronized (OWNERS) {
                VoiceSession current = OWNERS.current;
                owner = current != null && current.manager == this;
            }
            if (owner) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the tracker's error-task rule against this manager's session, which need not be
     * current.
     */
    public boolean acceptsErrorTask(String taskId) {
        return !destroyed && OWNERS.acceptsTask(OWNERS.getSessionFor(this), taskId);
    }

    public void configure(String appId) {
        // Overloads without a stream or debug flag pass -1 in that slot; flags given as booleans
        // become 1 or 0.
        configureFunAudioIfAllowed(null, appId, -1, null, null, -1, null, null);
    }

    public void configure(String appId, boolean enableStream, String workspaceId) {
        configure(appId, enableStream, workspaceId, null);
    }

    /**
     * 配置（含 appGroupId）。
     */
    public void configure(String appId, boolean enableStream, String workspaceId,
                          String appGroupId) {
        configureFunAudioIfAllowed(null, appId,
            enableStream ? 1 : 0, workspaceId, appGroupId, -1, null, null);
    }

    public void configure(String appId, boolean enableStream, String workspaceId,
                          boolean debugMode) {
        configure(appId, enableStream, workspaceId, null, debugMode);
    }

    /**
     * 完整配置（含 debugMode 和 appGroupId）。
     */
    public void configure(String appId, boolean enableStream, String workspaceId,
                          String appGroupId, boolean debugMode) {
        configureFunAudioIfAllowed(null, appId,
            enableStream ? 1 : 0, workspaceId, appGroupId, debugMode ? 1 : 0, null, null);
    }

    /**
     * Forwards all eight values positionally to nativeConfigureFunAudio, and only while
     * allowConfiguration holds; otherwise the call is dropped without any log or error.
     */
    private void configureFunAudioIfAllowed(
        String appKey,
        String baseUrl,
        int enableStream,
        String appId,
        String workspaceId,
        int enableDebug,
        String appGroupId,
        String llmBaseUrl) {
        synchronized (ENGINE_LOCK) {
            if (allowConfiguration()) {
                nativeConfigureFunAudio(
                    appKey,
                    baseUrl,
                    enableStream,
                    appId,
                    workspaceId,
                    enableDebug,
                    appGroupId,
                    llmBaseUrl);
            }
        }
    }

    /**
     * 完整 FunAudioLLM 配置（含 appGroupId 和 llmBaseUrl）。
     */
    public void configure(String appId, boolean enableStream, String workspaceId,
                          String appGroupId, boolean debugMode,
                          String llmAppGroupId, String llmBaseUrl) {
        configureFunAudioIfAllowed(
            null,
            appId,
            enableStream ? 1 : 0,
            workspaceId,
            appGroupId,
            debugMode ? 1 : 0,
            llmAppGroupId,
            llmBaseUrl);
    }

    /** 开关 ASR 中间结果回调。 */
    public void setAsrIntermediateEnabled(boolean enabled) {
        // Gated like configure: ignored while another manager owns the session.
        synchronized (ENGINE_LOCK) {
            if (allowConfiguration()) {
                nativeSetAsrIntermediateEnabled(enabled ? 1 : 0);
            }
        }
    }

    // ==================== 配置接口 ====================

    /** 按需准备录音器。 */
    public boolean prepareRecorder() {
        // Short-circuit order means native prepare runs only when configuration is allowed and no
        // subscriber is active; otherwise it returns false without touching native.
        Logger.INSTANCE.d("VoiceInputManager", "prepareRecorder");
        synchronized (ENGINE_LOCK) {
            return
                allowConfiguration() &&
                    !nativeHasActiveSubscriber() && nativePrepareRecorder();
        }
    }

    // ==================== 操作接口 ====================

    /**
     * 开始录音。
     */
    public void startListening() {
        Logger.INSTANCE.d("VoiceInputManager", "startListening");
        // Every startListening overload ends in startNewRecording, so all of them share one
        // ownership and failure path.
        startNewRecording(null, null, null, null, null, null, null, null, 0, null, null, null);
    }

    public void startListening(String contextId, String extInfo, String scenarioId, String contextFlowId, String deviceBrand) {
        Logger.INSTANCE.d("VoiceInputManager", "startListening with legacy scene context");
        startListening(contextId, extInfo, scenarioId, contextFlowId, deviceBrand, null, null, null, 0, null);
    }

    public void startListening(String contextId, String extInfo, String scenarioId, String contextFlowId, String deviceBrand, String browseScene, String inputScene) {
        Logger.INSTANCE.d("VoiceInputManager", "startListening with full scene context");
        startNewRecording(contextId, extInfo, scenarioId, contextFlowId, deviceBrand, inputScene, null, null, 0, null, null, null);
    }

    public void startListening(String contextId, String extInfo, String scenarioId, String contextFlowId, String deviceBrand, String inputScene, String sceneId, String env) {
        Logger.INSTANCE.d("VoiceInputManager", "startListening with context=" + env);
        startNewRecording(contextId, extInfo, scenarioId, contextFlowId, deviceBrand, inputScene, sceneId, env, 0, null, null, null);
    }

    public void startListening(String contextId, String extInfo, String scenarioId, String contextFlowId, String deviceBrand, String inputScene, String voiceId, String env, int asrTranslation, String asrTranslationTargetLanguage) {
        Logger.INSTANCE.d("VoiceInputManager", "startListening with asrTranslation=" + asrTranslation
            + ", targetLang=" + asrTranslationTargetLanguage);
        startNewRecording(contextId, extInfo, scenarioId, contextFlowId, deviceBrand, inputScene, voiceId, env, asrTranslation, asrTranslationTargetLanguage, null, null);
    }

    public void startListening(
        String contextId, String extInfo, String scenarioId, String contextFlowId,
        String deviceBrand, String inputScene, String voiceId, String env,
        int asrTranslation, String asrTranslationTargetLanguage,
        String polishLevel, String polishCustomPrompt) {
        Logger.INSTANCE.d("VoiceInputManager", "startListening with polishLevel=" + polishLevel
            + ", polishCustomPromptLen=" + (polishCustomPrompt == null ? 0 : polishCustomPrompt.length()));
        startNewRecording(contextId, extInfo, scenarioId, contextFlowId, deviceBrand, inputScene, voiceId, env,
            asrTranslation, asrTranslationTargetLanguage, polishLevel, polishCustomPrompt);
    }

    /**
     * Wraps the native call in a Runnable so startOwnedNative can run it between the lease check
     * and finishNativeStart.
     */
    private void startNewRecording(
        final String contextId, final String extInfo, final String scenarioId,
        final String contextFlowId, final String deviceBrand,
        final String inputScene, final String sceneId, final String env,
        final int asrTranslation, final String asrTranslationTargetLanguage,
        final String polishLevel, final String polishCustomPrompt) {
        startOwnedNative(
            () ->
                nativeStartRecording(
                    contextId,
                    extInfo,
                    scenarioId,
                    contextFlowId,
                    deviceBrand,
                    inputScene,
                    sceneId,
                    env,
                    asrTranslation,
                    asrTranslationTargetLanguage,
                    polishLevel,
                    polishCustomPrompt));
    }

    /**
     * 开始录音（显式指定音频语言标识，{@code audioLanguage} 不能为 null）。
     */
    public void startListeningWithAudioLanguage(
        final String contextId, final String extInfo, final String scenarioId,
        final String contextFlowId, final String deviceBrand,
        final String inputScene, final String sceneId, final String env,
        final int asrTranslation,
        final String asrTranslationTargetLanguage, final String polishLevel,
        final String polishCustomPrompt, final String audioLanguage) {
        // Checked before any lock or lease is taken, so a null value leaves no session to undo.
        if (audioLanguage == null) {
            throw new IllegalArgumentException("audioLanguage must not be null");
        }
        startOwnedNative(
            () ->
                nativeStartRecordingWithAudioLanguage(
                    contextId,
                    extInfo,
                    scenarioId,
                    contextFlowId,
                    deviceBrand,
                    inputScene,
                    sceneId,
                    env,
                    asrTranslation,
                    asrTranslationTargetLanguage,
                    polishLevel,
                    polishCustomPrompt,
                    audioLanguage));
    }

    /**
     * Re-prepares audio only when nobody holds a session, nothing is recording and no subscriber
     * is active; these are checked under ENGINE_LOCK when the delayed call runs, not when it was
     * scheduled.
     */
    private void prepareIfIdle() {
        synchronized (ENGINE_LOCK) {
            if (OWNERS.getCurrent() == null
                && !nativeIsRecording()
                && !nativeHasActiveSubscriber()) {
                Logger.INSTANCE.i(TAG_EMPTY_SUB, "延迟预热录音器");
                nativePrepareAudio();
            } else {
                Logger.INSTANCE.i(TAG_EMPTY_SUB, "跳过预热：存在 owner 或活跃订阅者");
            }
        }
    }

    /**
     * Refuses the lease when destroyed, on the host, without an initialized core, while any
     * session is current (this manager's own included) or while native reports recording. On
     * success the recent task ids read now become the session's baseline; finishNativeStart logs
     * "no fresh taskId" when acceptRef later refuses the list read after the start.
     */
    public boolean tryAcquireSession() {
        synchronized (ENGINE_LOCK) {
            if (destroyed || nativeHost || !coreInitialized
                || OWNERS.getCurrent() != null || nativeIsRecording()) {
                lastStartFailure = "Voice input is busy or unavailable";
                Logger.INSTANCE.e("VoiceInputManager",
                    "lease rejected: reason=busy_or_unavailable");
                return false;
            }
            VoiceSession session = OWNERS.startSession(
                this, nativeGetRecentTaskIds(),
                SystemClock.elapsedRealtime());
            lastStartFailure = null;
            Logger.INSTANCE.i("VoiceInputManager",
                "session state: from=idle to=reserved reason=acquire sessionId="
                    + session.sequence);
            return true;
        }
    }

    public String getLastStartFailure() { return lastStartFailure; }

    /**
     * Reuses a session that is current but not yet ready, such as one reserved by an explicit
     * tryAcquireSession call, and otherwise acquires one. Example: tryAcquireSession then
     * startListening passes without a second acquire, which would fail anyway because a session is
     * current; starting again while already ready fails as busy.
     */
    private boolean prepareNativeStart() {
        VoiceSession session = OWNERS.getSessionFor(this);
        if (!(OWNERS.isCurrent(session) && !session.ready)
            && !tryAcquireSession()) {
            notifyStartRejected(ERROR_SESSION_BUSY);
            return false;
        }
        return true;
    }

    /**
     * The whole sequence runs under ENGINE_LOCK. If the native start throws a RuntimeException,
     * cancel ends the session before the rejection is posted, and the failure message is set after
     * cancel.
     */
    private void startOwnedNative(Runnable start) {
        synchronized (ENGINE_LOCK) {
            if (!prepareNativeStart()) {
                return;
            }
            try {
                start.run();
                finishNativeStart();
            } catch (RuntimeException exception) {
                Logger.INSTANCE.e("VoiceInputManager",
                    "native start failed: exceptionType="
                        + exception.getClass().getSimpleName());
                cancel();
                lastStartFailure = "Voice recognition could not start";
                notifyStartRejected(ERROR_START_FAILED);
            }
        }
    }

    /**
     * Native must have produced a task id the tracker accepts; if not, recording is cancelled, the
     * session is ended and a start failure is posted. Only then is the session marked ready, which
     * the delivery paths require before refreshing task ids.
     */
    private void finishNativeStart() {
        VoiceSession session = OWNERS.getSessionFor(this);
        if (!OWNERS.acceptRef(session, nativeGetRecentTaskIds())) {
            lastStartFailure = "Voice recognition could not start";
            nativeCancelRecording();
            OWNERS.endSession(session, false);
            Logger.INSTANCE.e("VoiceInputManager",
                "start failed: no fresh taskId sessionId="
                    + session.sequence + " sessionAgeMs="
                    + (SystemClock.elapsedRealtime() - session.startedAt));
            notifyStartRejected(ERROR_START_FAILED);
            return;
        }
        session.ready = true;
        Logger.INSTANCE.i("VoiceInputManager", "session state: from=reserved to=active reason=native_start sessionId="
            + session.sequence + " taskId=" + session.currentTaskId);
    }

    /** 在主线程通知当前回调：启动被拒绝。 */
    private void notifyStartRejected(int errorCode) {
        VoiceCallback callbackRef = callback;
        VoiceSession session = OWNERS.getSessionFor(this);
        String message = lastStartFailure != null ? lastStartFailure : "Voice input is busy";
        mainHandler.post(() -> {
            if (!destroyed && callback == callbackRef && OWNERS.getSessionFor(this) == session && callbackRef != null) {
                VoiceCoordinator voiceCoordinator = (VoiceCoordinator) callbackRef;
                if (!message.equals(voiceCoordinator.lastRejectMessage)) {
                    voiceCoordinator.onStartRejected(errorCode, message);
                }
            }
        });
    }

    /**
     * Runs the action only while this manager owns the current session; otherwise it does nothing,
     * silently.
     */
    private void runOwned(Runnable action) {
        synchronized (ENGINE_LOCK) {
            if (isSessionOwner()) {
                action.run();
            }
        }
    }

    /**
     * 把 native 回调投递到主线程，并在投递时再次确认 task 仍属于对应 session。
     *
     * @param requireCurrent 是否要求 session 仍为当前 session
     * @param errorTask      是否按错误回调的规则匹配 taskId
     */
    private void postTask(String taskId, boolean requireCurrent, boolean errorTask, Consumer<VoiceCallback> consumer) {
        VoiceSession session = null;
        synchronized (OWNERS) {
            if (taskId != null && !taskId.isEmpty()) {
                session = OWNERS.current;
                for (VoiceSession candidate : OWNERS.sessions.values()) {
                    if (candidate.taskIds.contains(taskId)) {
                        session = candidate;
                        break;
                    }
                }
            }
        }
        VoiceCallback callbackRef = session != null ? session.manager.callback : null;
        VoiceSession target = session;
        mainHandler.post(() -> deliverTask(target, callbackRef, taskId, errorTask, requireCurrent, consumer));
    }

    /**
     * Runs on the main thread. The manager must be alive, its callback unchanged and the session
     * still active. For the current, ready session OWNERS first takes in the latest native task
     * ids. Error tasks then use the tracker's acceptsTask rule, others need an exact match with
     * the session's current task id, and requireCurrent additionally needs the session to be
     * current.
     */
    private static void deliverTask(VoiceSession session, VoiceCallback callbackRef, String taskId,
                                    boolean errorTask, boolean requireCurrent, Consumer<VoiceCallback> consumer) {
        if (session != null && callbackRef != null && !session.manager.destroyed
            && session.manager.callback == callbackRef) {
            if (OWNERS.isActive(session)) {
                synchronized (ENGINE_LOCK) {
                    if (OWNERS.isCurrent(session) && session.ready) {
                        OWNERS.acceptRef(session, nativeGetRecentTaskIds());
                    }
                    boolean accepted;
                    if (errorTask) {
                        accepted = OWNERS.acceptsTask(session, taskId);
                    } else {
                        synchronized (OWNERS) {
                            accepted = OWNERS.isActive(session) && taskId != null && taskId.equals(session.currentTaskId);
                        }
                    }
                    if (accepted && requireCurrent) {
                        synchronized (OWNERS) {
                            accepted = OWNERS.isCurrent(session);
                        }
                    }
                    if (accepted) {
                        boolean current;
                        synchronized (OWNERS) {
                            current = OWNERS.isCurrent(session);
                        }
                        // The coordinator learns the task id before the event itself, but only for
                        // the current session; events for an older active session skip this step.
                        if (current) {
                            ((VoiceCoordinator) callbackRef).onTaskIdAvailable(taskId);
                        }
                        consumer.accept(callbackRef);
                        return;
                    }
                    Logger.INSTANCE.w("VoiceInputManager", "drop stale taskId=" + taskId + " sessionId=" + session.sequence);
                    return;
                }
            }
        }
        Logger.INSTANCE.w("VoiceInputManager", "drop stale callback taskId=" + taskId);
    }

    /** 把与 task 无关的状态（音量、状态变化）投递给当前 session 的回调。 */
    private void postInformational(Consumer<VoiceCallback> consumer) {
        VoiceSession session = OWNERS.getCurrent();
        VoiceCallback callbackRef = session != null ? session.manager.callback : null;
        mainHandler.post(() -> deliverInformational(session, callbackRef, consumer));
    }

    /**
     * Delivers only if that same session is still current and its manager's callback is unchanged
     * when the runnable runs.
     */
    private static void deliverInformational(VoiceSession session, VoiceCallback callbackRef,
                                             Consumer<VoiceCallback> consumer) {
        synchronized (ENGINE_LOCK) {
            boolean current;
            synchronized (OWNERS) {
                current = OWNERS.isCurrent(session);
            }
            if (current && callbackRef != null && session.manager.callback == callbackRef) {
                consumer.accept(callbackRef);
            }
        }
    }

    /**
     * 停止录音 - 触发语音识别处理。
     */
    public void stopListening() {
        // Only the owner can stop; a false return from markStopRequested skips both the native
        // stop and the timeout.
        runOwned(() -> {
            if (!OWNERS.markStopRequested(OWNERS.getSessionFor(this))) {
                return;
            }
            nativeStopRecording();
            scheduleResultTimeout();
        });
    }

    /**
     * 以离线方式停止录音并等待识别结果。
     */
    public void stopListeningOffline() {
        // Same ownership and stop-request rules as stopListening, using the offline native stop.
        runOwned(() -> {
            if (!OWNERS.markStopRequested(OWNERS.getSessionFor(this))) {
                return;
            }
            nativeStopRecordingOffline();
            scheduleResultTimeout();
        });
    }

    /**
     * Any earlier timeout is removed first, so at most one is pending per manager; 60000L ms means
     * 60 s. The runnable captures the session, so a timeout that fires after that session was
     * replaced does nothing.
     */
    private void scheduleResultTimeout() {
        clearResultTimeout();
        VoiceSession session = OWNERS.getSessionFor(this);
        if (!OWNERS.isCurrent(session)) {
            return;
        }
        Runnable timeout = () -> onResultTimeout(session);
        resultTimeout = timeout;
        mainHandler.postDelayed(timeout, 60000L);
    }

    /**
     * Still current after 60 s without a result: native recording is cancelled, the callback
     * captured now gets error -3 with the session's task id, and the session is ended rather than
     * retired. The handle is cleared only if this manager's session is unchanged.
     */
    private void onResultTimeout(VoiceSession session) {
        synchronized (ENGINE_LOCK) {
            if (OWNERS.isCurrent(session)) {
                VoiceCallback callbackRef = callback;
                String sessionTaskId = session.currentTaskId;
                Logger.INSTANCE.e("VoiceInputManager",
                    "result timeout sessionId=" + session.sequence + " sessionAgeMs="
                        + (SystemClock.elapsedRealtime() - session.startedAt));
                nativeCancelRecording();
                if (callbackRef != null) {
                    ((VoiceCoordinator) callbackRef).onErrorWithTaskId(-3, sessionTaskId, "Voice recognition timed out");
                }
                OWNERS.endSession(session, false);
                if (OWNERS.getSessionFor(this) == session) {
                    clearResultTimeout();
                }
            }
        }
    }

    /**
     * Reads the field once so the same runnable is removed and then the field cleared.
     */
    private void clearResultTimeout() {
        Runnable timeout = resultTimeout;
        if (timeout != null) {
            mainHandler.removeCallbacks(timeout);
        }
        resultTimeout = null;
    }

    /**
     * 提交图片路径（仅 session owner）。
     */
    public void sendImage(String imagePath) {
        // Dropped silently unless this manager owns the current session.
        runOwned(() -> nativeSendImage(imagePath));
    }

    /**
     * 取消当前识别/录音
     */
    public void cancel() {
        // The session is always ended, but native recording is cancelled only when it is the
        // current one, so cancelling a stale manager never stops another manager's recording.
        synchronized (ENGINE_LOCK) {
            clearResultTimeout();
            VoiceSession session = OWNERS.getSessionFor(this);
            if (OWNERS.isCurrent(session)) {
                OWNERS.endSession(session, false);
                nativeCancelRecording();
                Logger.INSTANCE.i("VoiceInputManager",
                    "session state: from=active to=idle reason=cancel sessionId="
                        + session.sequence + " sessionAgeMs="
                        + (SystemClock.elapsedRealtime() - session.startedAt));
            } else {
                OWNERS.endSession(session, false);
            }
        }
    }

    /**
     * 释放 session：停止录音并关闭 native 音频链路。
     */
    public void releaseSession() {
        // Does nothing unless this manager's session is current; unlike cancel it releases the
        // native audio link and ends the session as retired.
        synchronized (ENGINE_LOCK) {
            VoiceSession session = OWNERS.getSessionFor(this);
            if (OWNERS.isCurrent(session)) {
                nativeReleaseVoiceAudio();
                OWNERS.endSession(session, true);
                clearResultTimeout();
                Logger.INSTANCE.i("VoiceInputManager",
                    "session state: from=active to=retired reason=release sessionId="
                        + session.sequence + " sessionAgeMs="
                        + (SystemClock.elapsedRealtime() - session.startedAt));
            }
        }
    }

    /**
     * 为恢复而取消当前录音，结果在主线程回调给 callback。
     */
    public void cancelForRecovery(RecordingRecoveryCallback callback) {
        // A null callback is ignored. The result is posted to the main thread, and this path
        // checks neither ownership nor ENGINE_LOCK.
        if (callback == null) {
            return;
        }

        nativeCancelForRecovery((taskId, errorCode) -> mainHandler.post(() -> callback.onPrepared(taskId, errorCode)));
    }

    /** 检查录音完成后是否有可重试的数据。 */
    public boolean hasPendingRetryData() {
        // True only for an existing session of this manager, while configuration is allowed, when
        // the session's task id equals the newest native task id and native reports retry data.
        synchronized (ENGINE_LOCK) {
            VoiceSession session = OWNERS.getSessionFor(this);
            if (destroyed || session == null || !allowConfiguration()) {
                return false;
            }
            String sessionTaskId = session.currentTaskId;
            return sessionTaskId != null
                && sessionTaskId.equals(VoiceSessionTracker.extractTaskId(
                    nativeGetRecentTaskIds()))
                && nativeHasPendingRetryData();
        }
    }

    /** 核心模块是否已初始化。 */
    public boolean isCoreInitialized() {
        return coreInitialized;
    }

    /** 查询是否正在录音。 */
    public boolean isListening() {
        synchronized (ENGINE_LOCK) {
            return isSessionOwner() && nativeIsRecording();
        }
    }

    /** 检查录音权限状态。 */
    public boolean isRecognitionAvailable() {
        // Passes the native authorization answer straight through.
        return nativeRequestAuthorization();
    }

    /** 重试上次失败的录音。 */
    public void retryRecording() {
        // Needs retry data for this manager's last task and a fresh lease; either failing posts a
        // busy rejection. The new session is marked failed, which makes handleUntrackedVoiceError
        // ignore it, and startOwnedNative reuses the reserved session. The timeout is armed right
        // away because no stop call follows a retry.
        synchronized (ENGINE_LOCK) {
            if (!hasPendingRetryData() || !tryAcquireSession()) {
                notifyStartRejected(ERROR_SESSION_BUSY);
                return;
            }
            OWNERS.getSessionFor(this).failed = true;
            startOwnedNative(this::nativeRetryRecording);
            scheduleResultTimeout();
        }
    }

    /** 释放 callback/handler 资源；不等同于 JNI teardown。 */
    public void destroy() {
        synchronized (ENGINE_LOCK) {
            if (nativeHost || destroyed) {
                return;
            }
            cancel();
            synchronized (OWNERS) {
                VoiceSession session = OWNERS.sessions.remove(this);
                if (session != null) {
                    session.active = false;
                    if (OWNERS.current == session) {
                        OWNERS.current = null;
                    }
                }
            }
            destroyed = true;
            callback = null;
            mainHandler.removeCallbacksAndMessages(null);
        }
    }

    /** 设置结果回调；会话进行中或主壳上不可替换。 */
    public void setCallback(VoiceCallback newCallback) {
        synchronized (ENGINE_LOCK) {
            if (nativeHost || destroyed
                || (isSessionOwner() && callback != newCallback)) {
                throw new IllegalStateException(
                    "Cannot replace a live session callback or native host callback");
            }
            callback = newCallback;
        }
    }

    /** 根据 task ID 重试识别。 */
    public static native int nativeRetryByTaskId(String taskId, String originalText);

    /** 查询当前 session 对应的 task ID。 */
    public String getCurrentTaskId() {
        // Read without a lock and may return the task id of a session that has already ended.
        VoiceSession session = OWNERS.getSessionFor(this);
        return session != null ? session.currentTaskId : null;
    }

    /** 释放当前 session 并断开后端连接。 */
    public void disconnect() {
        // Only the owner disconnects, and it cancels its session before the native disconnect.
        synchronized (ENGINE_LOCK) {
            if (isSessionOwner()) {
                cancel();
                nativeDisconnect();
            }
        }
    }

    /** 清除待重试数据。 */
    public void clearRetryData() {
        // Clears native retry data only under the same conditions that make hasPendingRetryData
        // true.
        synchronized (ENGINE_LOCK) {
            if (hasPendingRetryData()) {
                nativeClearRetryData();
            }
        }
    }

    /**
     * Returns -1 for an empty task id or path without calling native; otherwise the native status
     * is returned.
     */
    public int copyOggCache(String taskId, String destPath, Object copyCallback) {
        if (taskId != null && !taskId.isEmpty() && destPath != null && !destPath.isEmpty()) {
            return nativeCopyOggCache(taskId, destPath, copyCallback);
        }
        Logger.INSTANCE.e("VoiceInputManager", "copyOggCache: invalid params");
        return -1;
    }

    public boolean updateSelectedText(String selectedText) {
        return updateSelectedText(selectedText, null);
    }

    /**
     * True only when this manager owns the session and native accepts the update.
     */
    public boolean updateSelectedText(String selectedText, String contextInfo) {
        Logger.INSTANCE.d("VoiceInputManager", "updateSelectedText context=" + (contextInfo != null ? contextInfo : "null"));
        synchronized (ENGINE_LOCK) {
            return isSessionOwner() && nativeUpdateSelectedText(selectedText, contextInfo);
        }
    }

    /** 若挂起的输入 memo 仍允许恢复，则认领它并执行 resume。 */
    public static boolean resumeMemoIfPermitted(MemoSession memo, Object owner, String taskId,
                                                boolean hasRetryData, Runnable resume) {
        synchronized (ENGINE_LOCK) {
            if (OWNERS.matchesSnapshot(memo, owner, taskId, hasRetryData)) {
                boolean claimed;
                synchronized (OWNERS) {
                    if (OWNERS.snapshot != memo) {
                        claimed = false;
                    } else {
                        OWNERS.snapshot = null;
                        claimed = true;
                    }
                }
                if (claimed) {
                    resume.run();
                    return true;
                }
            }
            return false;
        }
    }

    private native void nativeConfigureFunAudio(String sttAppKey, String sttBaseUrl,
                                                int enableStream, String llmAppId, String workspaceId,
                                                int enableDebug, String appGroupId, String llmBaseUrl);

    private native void nativeClearRetryData();

    private native void nativeStartRecording(
        String contextId, String extInfo, String scenarioId, String contextFlowId,
        String deviceBrand, String inputScene, String sceneId, String voiceEnv,
        int asrTranslation, String asrTranslationTargetLang,
        String polishLevel, String polishCustomPrompt);

    private native void nativeStartRecordingWithAudioLanguage(
        String contextId, String extInfo, String scenarioId, String contextFlowId,
        String deviceBrand, String inputScene, String sceneId, String voiceEnv,
        int asrTranslation,
        String asrTranslationTargetLang, String polishLevel,
        String polishCustomPrompt, String audioLanguage);

    private native void nativePrepareAudio();

    private native void nativeStopAudio();

    private native void nativeReleaseVoiceAudio();

    private native boolean nativeIsVoiceAudioFailed();

    private native boolean nativeHasActiveSubscriber();

    private native void nativeStopRecording();

    private native void nativeStopRecordingOffline();

    private native void nativeCancelRecording();

    private native void nativeDisconnect();

    private native boolean nativeInitCore();

    private native boolean nativeRequestAuthorization();

    private native boolean nativePrepareRecorder();

    private native boolean nativeIsRecording();

    private native boolean nativeHasPendingRetryData();

    private native void nativeRegisterContext(Context context);

    public static native String nativeGetLocalOggPath(String taskId);

    public static native void nativeRetryHistoryData(String taskId);

    private native void nativeSetCallbacks();

    private native void nativeSendImage(String imagePath);

    private native void nativeUnregisterContext();

    private native void nativeCancelForRecovery(RecordingRecoveryCallback callback);

    private native boolean nativeUpdateSelectedText(
        String selectedText, String imagePath);

    private native void nativeSetAsrIntermediateEnabled(int enable);

    private native void nativeRetryRecording();

    private native int nativeCopyOggCache(String taskId, String destPath, Object copyCallback);

    private static native void nativeAddDictationStyle(String name, String description, DictationStyleCallback callback);

    private static native void nativeDeleteDictationStyle(String styleId, DictationStyleCallback callback);

    private static native void nativeGetDictationStyles(int pageNo, int pageSize, DictationStyleCallback callback);

    private static native void nativeUpdateDictationStyle(String styleId, String name, String description,
                                                          DictationStyleCallback callback);

    private static native String nativeGetAlternativeText(String taskId, String type);

    private static native String nativeGetDisplayedResultType(String taskId);

    private static native int nativeSelectDisplayedResult(String taskId, String type);

    private static native int nativeUpdateDisplayedText(String taskId, String text);

    private static native int nativeUpdateTypedResult(String taskId, String type, String text, boolean selected);

    private static native int nativeHasIntentSwitchAvailable(String taskId);

    private static native int nativeGetOrganizeMaxInputLength();

    private static native int nativeGetOrganizeScope();

    private static native String nativeGetRecentTaskIds();

    private static native boolean nativeIsDebugMode();

    private static native boolean nativeIsVoiceAudioSubscribed();

    private static native void nativeOrganizeTextAsync(long requestId, String text);

    private static native void nativeTranslateAsync(long requestId, String text, String sourceLang, String targetLang);

    private static native void nativeSetDebugMode(boolean enabled);

    private static native void nativeSetEnvOverride(String envOverride);

    private static native void nativeSetPolishLevel(String polishLevel);

    private static native void nativeSetPolishStyle(String polishStyle);

    private static native void nativeSetPunctMode(int punctMode);

    public static native String resolveAsrInputLanguage(String audioLanguage, String fallbackLanguage);

    /**
     * Receives cancelForRecovery's result, always on the main thread.
     */
    public interface RecordingRecoveryCallback {
        void onPrepared(String taskId, int errorCode);
    }

    /**
     * Called through onNativeDictationStyleResult, which posts onResult to the main thread.
     */
    public interface DictationStyleCallback {
        void onResult(int code, String json);
    }
}
