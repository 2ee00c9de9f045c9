/*
 * Handles a WebSocket result for the active one-shot voice task. Mode 0 carries the final
 * recognized text. Mode 0 stores that text as the pending translate source, then, depending on the
 * requested output mode, does one of four things: waits for a WebSocket translation under a 30 s
 * timeout, delivers a cached one, falls back, or starts an async translate request with its own 30
 * s timeout. Any other mode carries a WebSocket translation and either delivers it or falls back
 * when it is empty. Both branches first drop results whose sessionSeq no longer equals the
 * one-shot task's startTime.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;
import android.os.SystemClock;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/** Handles WebSocket translation result completion and one-shot fallback. */
public final class TranslateResultRunnable implements Runnable {
    public final VoiceImeController controller;
    public final long sessionSeq;
    public final String taskId;
    public final String resultText;
    public final int mode;

    public TranslateResultRunnable(VoiceImeController controller, long sessionSeq, String taskId, String resultText, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.sessionSeq = sessionSeq;
        this.taskId = taskId;
        this.resultText = resultText;
    }

    @Override
    public void run() {
        String resultText = this.resultText;
        int mode = this.mode;
        
        switch (mode) {
            case 0:
                {
                    VoiceImeController ctrl = controller;
                    String tid = taskId;
                    long seq = sessionSeq;

                    TaskSession oneShotTask = ctrl.oneShot;
                    // Staleness guard: a result from an earlier round, for example seq 7 while the
                    // task started at 8, is only logged and does not touch controller state.
                    if (!oneShotTask.isActive() || oneShotTask.startTime != seq) {
                        Logger.INSTANCE.w("FunAudioIME", "drop stale one-shot final sessionSeq=" + seq + " taskId=" + tid);
                        break;
                    }

                    // Stored before branching so the non-translate path below can use it when the
                    // session has no polished text.
                    ctrl.pendingTranslateSource = resultText;
                    if (oneShotTask.isActive()) {
                        AppPreferences.OutputMode requestedMode = ctrl.requestedMode;
                        AppPreferences.OutputMode translateMode = AppPreferences.OutputMode.TRANSLATE;
                        TranslateSourceState session = ctrl.session;

                        // In TRANSLATE mode the WebSocket stream supplies the translation itself
                        // in session.content. Null means it has not arrived yet, empty means it
                        // arrived with no text, and non-empty text is delivered as a cached
                        // result.
                        if (requestedMode == translateMode) {
                            String currentSessionText = session.content;
                            if (currentSessionText == null) {
                                // The task is stamped with the task id, sessionId -1 (no async
                                // request) and the current time, which TranslateTimeoutRunnable
                                // later uses to compute taskAgeMs.
                                long startTime = oneShotTask.startTime;
                                long currentTime = SystemClock.elapsedRealtime();
                                if (oneShotTask.isActive()) {
                                    oneShotTask.text = tid;
                                    oneShotTask.sessionId = -1;
                                    oneShotTask.updateTime = currentTime;
                                }

                                // Any earlier timeout is removed first so only one is pending;
                                // otherwise an older timer could trigger a second fallback for the
                                // same task.
                                TranslateTimeoutRunnable translateTimeout = ctrl.translateTimeout;
                                if (translateTimeout != null) {
                                    ctrl.mainHandler.removeCallbacks(translateTimeout);
                                    ctrl.translateTimeout = null;
                                }

                                // requestId -1 makes the timeout skip the request match and cancel
                                // step; it fires after 30000 ms unless removed when the
                                // translation arrives.
                                TranslateTimeoutRunnable timeout = new TranslateTimeoutRunnable(ctrl, startTime, -1, tid);
                                ctrl.translateTimeout = timeout;
                                ctrl.mainHandler.postDelayed(timeout, 30000);
                            } else if (!currentSessionText.isEmpty()) {
                                ctrl.deliverTranslation(tid, session.content, "ws_cached", true);
                            } else {
                                ctrl.fallbackToOneShotTranslation(tid, "empty_ws_translation");
                            }
                        } else {
                            // Any requested mode other than TRANSLATE sends an explicit translate
                            // request built from the recognized text.
                            String source;
                            // The session's polished text takes precedence as the translation source; the
                            // pending final text is used only when the name is null or empty.
                            if (!VoiceImeController.isNullOrEmpty(session.polishText)) {
                                source = session.polishText;
                            } else {
                                source = ctrl.pendingTranslateSource;
                            }

                            if (VoiceImeController.isNullOrEmpty(source)) {
                                ctrl.fallbackToOneShotTranslation(tid, "empty_source");
                            } else {
                                // The new id is written into the task as its sessionId, so the
                                // timeout and the callback can tell this request from a later one.
                                long requestId = VoiceInputManager.nextTranslateRequestId();
                                String target;
                                long startTime = oneShotTask.startTime;
                                long currentTime = SystemClock.elapsedRealtime();
                                TaskSession oneShotTaskRef = ctrl.oneShot;
                                if (oneShotTaskRef.isActive()) {
                                    oneShotTaskRef.text = tid;
                                    oneShotTaskRef.sessionId = requestId;
                                    oneShotTaskRef.updateTime = currentTime;
                                }

                                // The old timeout is replaced for the same reason as above, now
                                // carrying the real request id so that a timeout can cancel this
                                // request's callback.
                                TranslateTimeoutRunnable translateTimeout = ctrl.translateTimeout;
                                if (translateTimeout != null) {
                                    ctrl.mainHandler.removeCallbacks(translateTimeout);
                                    ctrl.translateTimeout = null;
                                }

                                ctrl.translateTimeout = new TranslateTimeoutRunnable(ctrl, startTime, requestId, tid);
                                ctrl.mainHandler.postDelayed(ctrl.translateTimeout, 30000);
                                // The target language is the controller's pendingSource when set;
                                // otherwise it is the translation language code saved in the app
                                // preferences.
                                if (!VoiceImeController.isNullOrEmpty(ctrl.pendingSource)) {
                                    target = ctrl.pendingSource;
                                } else {
                                    Context context = ctrl.serviceRef.service.getApplicationContext();
                                    target = AppPreferences.INSTANCE.getTranslationLanguageCode(context);
                                }

                                // taskAgeMs is logged as 0 because the task was stamped just
                                // above.
                                Logger.INSTANCE.i("FunAudioIME", "one-shot translate requested sessionSeq=" + startTime + " taskId=" + tid + " requestId=" + requestId + " taskAgeMs=0 target=" + target);
                                // The source language is passed as "auto"; the callback carries
                                // startTime and the task id so a late reply can be matched to its
                                // round.
                                VoiceInputManager.translateAsync(requestId, source, "auto", target, new OneShotTranslateCallback(ctrl, startTime, tid));
                            }
                        }
                    }
                    break;
                }
            default:
                {
                    VoiceImeController ctrl = controller;
                    String tid = taskId;
                    long seq = sessionSeq;
                    String resText = resultText;

                    // Same staleness guard as mode 0, applied to the WebSocket translation result.
                    TaskSession oneShotTask = ctrl.oneShot;
                    if (!oneShotTask.isActive() || oneShotTask.startTime != seq) {
                        Logger.INSTANCE.w("FunAudioIME", "drop stale one-shot WS translation sessionSeq=" + seq + " taskId=" + tid);
                        break;
                    }

                    // Non-empty text is delivered with tag "ws_success"; null or empty text falls
                    // back with reason "empty_ws_translation".
                    if (resText != null && !resText.isEmpty()) {
                        ctrl.deliverTranslation(tid, resText, "ws_success", true);
                    } else {
                        ctrl.fallbackToOneShotTranslation(tid, "empty_ws_translation");
                    }
                    break;
                }
        }
    }
}
