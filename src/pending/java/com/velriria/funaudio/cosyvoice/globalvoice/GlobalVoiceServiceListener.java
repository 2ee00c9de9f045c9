/*
 * Routes voice session events into the accessibility service's fields and timers, and every event
 * is ignored while sessionActive is false. A partial event cancels the session, and a final event
 * stores the text and may resume a waiting translation. Status and segment events record the task
 * id and query text. An error logs, shows one of two messages and cancels. A cancel event moves
 * recording to processing, re-arms the session timeout and schedules release.
 */
package com.velriria.funaudio.cosyvoice.globalvoice;

import android.os.Handler;
import android.os.SystemClock;

import com.velriria.funaudio.cosyvoice.DispatchRunnable;
import com.velriria.funaudio.cosyvoice.VoiceSessionListener;
import com.velriria.funaudio.cosyvoice.tools.Logger;

public final class GlobalVoiceServiceListener implements VoiceSessionListener {
    public final GlobalVoiceAccessibilityService service;

    public GlobalVoiceServiceListener(GlobalVoiceAccessibilityService service) {
        this.service = service;
    }

    @Override
    public void onPartial(String taskId) {
        if (service.sessionActive) {
            service.cancelSession("engine_terminated");
        }
    }

    @Override
    public void onFinal(String taskId, String text) {
        if (service.sessionActive) {
            service.translationText = text;
            // The pending timeout callback is removed and replaced by a fresh runnable, which is
            // not posted here.
            service.mainHandler.removeCallbacks(service.timeoutTask);
            service.timeoutTask = new DispatchRunnable(3);
            // Translation resumes only when a pending result already exists.
            if (service.pendingResult != null) {
                GlobalVoiceAccessibilityService.resumeTranslation(service);
            }
        }
    }

    @Override
    public void onError(int code, String sessionId, String description) {
        if (!service.sessionActive) {
            return;
        }
        Logger logger = Logger.INSTANCE;
        StringBuilder sb = new StringBuilder();
        sb.append("voice failed sessionId=");
        sb.append(service.sessionId);
        sb.append(" taskId=");
        sb.append(sessionId);
        sb.append(" errorCode=");
        sb.append(code);
        logger.e("GlobalVoice", sb.toString());
        // Error code -2001 selects one message resource, and every other code selects the other.
        service.showToast(code == -2001 ? 2131886735 : 2131886737);
        service.cancelSession("voice_error");
    }

    @Override
    public void onStatus(int code, String taskId, String extra) {
        if (service.sessionActive) {
            service.currentTaskId = taskId;
        }
    }

    @Override
    public void onSegment(String taskId, String text) {
        if (service.sessionActive) {
            service.pendingQuery = text;
        }
    }

    @Override
    public void onCancel() {
        if (!service.sessionActive) {
            return;
        }
        if (service.state == GlobalVoiceAccessibilityService.State.RECORDING) {
            service.setState(GlobalVoiceAccessibilityService.State.PROCESSING, "capture_ended");
        }
        if (service.state == GlobalVoiceAccessibilityService.State.PROCESSING) {
            // Removing the callback first keeps only one pending timeout, which then fires 60
            // seconds after this cancel.
            service.mainHandler.removeCallbacks(service.sessionTimeoutTask);
            Handler handler = service.mainHandler;
            Runnable task = service.sessionTimeoutTask;
            handler.postDelayed(task, 60000L);
        }
        // Release of the current session id is scheduled 5 seconds ahead on the uptime clock,
        // which does not count deep sleep.
        service.scheduleSessionRelease(service.sessionId, SystemClock.uptimeMillis() + 5000);
    }
}
