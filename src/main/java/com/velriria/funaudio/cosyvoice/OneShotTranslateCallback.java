/*
 * Receives a timed event for a one-shot translation request. The session sequence, request index
 * and task id are first checked against the controller's one-shot state. A matching non-empty
 * translation is stored on the session and delivered; otherwise the failure reason goes back to
 * the controller's fallback.
 */
package com.velriria.funaudio.cosyvoice;

import android.os.SystemClock;

import com.velriria.funaudio.cosyvoice.tools.Logger;

// 一次性翻译结果回调：丢弃过期结果，成功时提交译文，失败时按原因交给 VoiceImeController 处理。
public final class OneShotTranslateCallback implements TimedEventCallback {
    public final VoiceImeController controller;
    public final long sessionSeq;
    public final String taskId;

    public OneShotTranslateCallback(VoiceImeController controller, long sessionSeq, String taskId) {
        this.controller = controller;
        this.sessionSeq = sessionSeq;
        this.taskId = taskId;
    }

    @Override
    public void onTimedEvent(int errorCode, long sentenceIndex, String message) {
        VoiceImeController controller = this.controller;
        // This is the time since the one-shot state was last updated, in elapsed-realtime ms and
        // clamped at 0. An updateTime of 0 or less logs 0. Example: updateTime 1000 and now 1350
        // gives 350.
        long taskAgeMs = controller.oneShot.updateTime > 0
                ? Math.max(0, SystemClock.elapsedRealtime() - controller.oneShot.updateTime)
                : 0;
        if (!controller.oneShot.matches(sessionSeq, sentenceIndex, taskId)) {
            Logger.INSTANCE.w("FunAudioIME", "drop stale one-shot translate result sessionSeq=" + sessionSeq
                    + " taskId=" + taskId + " requestId=" + sentenceIndex + " taskAgeMs=" + taskAgeMs);
            return;
        }
        // A zero errorCode with a null or empty message falls through to the failure path with
        // reason empty_translation.
        if (errorCode == 0 && !VoiceImeController.isNullOrEmpty(message)) {
            controller.session.translationText = message;
            controller.deliverTranslation(taskId, message, "standalone_success", true);
            return;
        }
        Logger.INSTANCE.e("FunAudioIME", "one-shot translate failed sessionSeq=" + sessionSeq
                + " taskId=" + taskId + " requestId=" + sentenceIndex + " taskAgeMs=" + taskAgeMs
                + " errorCode=" + errorCode);
        controller.fallbackToOneShotTranslation(taskId,
                VoiceImeController.isNullOrEmpty(message) ? "empty_translation" : "request_failed");
    }
}
