/*
 * Receives the translation result for the result-switch view and applies it only if it answers the
 * request still in progress. A result counts as current when its id equals translateCallbackId,
 * the organize view exists and translateSource equals the shown session's note. Anything else is
 * logged and dropped without touching state. A current result clears the pending translate fields
 * and the view's pending mark. It then either shows a failure toast or stores the text in the
 * session and applies it as the translation.
 */
package com.velriria.funaudio.cosyvoice;

import android.os.SystemClock;

import com.velriria.funaudio.cosyvoice.tools.Logger;

// ---------- 翻译模式 ----------
public final class TranslateResultHandler implements TimedEventCallback {
    public final ResultSwitchController session;
    
    public TranslateResultHandler(ResultSwitchController session) {
        this.session = session;
    }
    
    @Override
    public void onTimedEvent(int status, long requestId, String translated) {
        ResultSwitchController controller = this.session;
        final String sid = controller.translateSource;
        // Age is 0 when no start time was recorded; a start at 1000 ms with now at 4500 ms gives
        // 3500.
        long ageMs = controller.translateTime > 0 ? SystemClock.elapsedRealtime() - controller.translateTime : 0;
        final boolean ok = status == 0 && !ResultSwitchController.isBlank(translated);
        boolean current = requestId == controller.translateCallbackId && controller.organizeView != null && sid != null && sid.equals(controller.displayState.session.note);
        Logger.INSTANCE.i("FunAudioIME", "result switch: translate result requestId=" + requestId + " taskId=" + sid + " taskAgeMs=" + ageMs
                + " errorCode=" + status + " current=" + current);
        if (!current) return;
        controller.translateCallbackId = -1;
        controller.translateSource = null;
        controller.translateTime = 0;
        controller.organizeView.setPending(null);

        if (!ok) {
            Logger.INSTANCE.e("FunAudioIME", "result switch: translate failed requestId=" + requestId + " taskId=" + sid
                    + " taskAgeMs=" + ageMs + " errorCode=" + status);
            controller.organizeView.showToast(R.string.switch_result_failed);
            return;
        }
        // 更新会话内容
        if (sid != null) {
            TranslateSourceState state = controller.displayState.session;
            if (sid.equals(state.note)) {
                state.content = translated;
            }
        }
        controller.applySwitchResult("translation", translated);
    }
}
