/*
 * Scheduled with a delay by the one-shot translation flow. When it fires, it first checks that the
 * same one-shot task is still active. If a real request id is held, it checks that the task still
 * tracks that request and cancels its pending callback. It then logs the task age and asks the
 * controller to fall back with reason "timeout". A requestId of -1 marks a timeout armed while
 * waiting for a WebSocket translation, which has no async request to match or cancel.
 */
package com.velriria.funaudio.cosyvoice;

import android.os.SystemClock;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/** Gives up on a one-shot translation when it times out and falls back. */
public final class TranslateTimeoutRunnable implements Runnable {
    public final VoiceImeController controller;
    public final long sessionSeq;
    public final long requestId;
    public final String taskId;

    public TranslateTimeoutRunnable(VoiceImeController controller, long sessionSeq, long requestId, String taskId) {
        this.controller = controller;
        this.sessionSeq = sessionSeq;
        this.requestId = requestId;
        this.taskId = taskId;
    }

    @Override
    public void run() {
        VoiceImeController ctrl = controller;
        TaskSession oneShot = ctrl.oneShot;
        // A timeout from an earlier round, for example sessionSeq 7 after the task restarted with
        // startTime 8, returns without falling back.
        if (!oneShot.isActive() || sessionSeq != oneShot.startTime) {
            return;
        }

        long currentTime = SystemClock.elapsedRealtime();
        long updateTime = oneShot.updateTime;
        long taskAgeMs = 0;
        // An updateTime of 0 means the task was never stamped, and the age stays 0. Otherwise, for
        // example, now 50000 and updateTime 20000 give taskAgeMs 30000, clamped so it never goes
        // below zero.
        if (updateTime > 0) {
            taskAgeMs = Math.max(0, currentTime - updateTime);
        }

        if (requestId >= 0) {
            // If a newer request replaced this one on the same task, this timer belongs to an
            // abandoned request, and it must not trigger a fallback.
            if (!ctrl.oneShot.matches(sessionSeq, requestId, taskId)) {
                return;
            }
            VoiceInputManager.cancelTranslateCallback(requestId);
        }

        Logger.INSTANCE.e("FunAudioIME", "one-shot translate timeout sessionSeq=" + sessionSeq + " taskId=" + taskId + " requestId=" + requestId + " taskAgeMs=" + taskAgeMs);
        ctrl.fallbackToOneShotTranslation(taskId, "timeout");
    }
}
