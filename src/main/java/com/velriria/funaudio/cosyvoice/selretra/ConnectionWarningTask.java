/*
 * Runs one connection warning from the engine against the service's state. It logs the warning,
 * then acts by code: it starts a 10-second interruption grace while recording, clears that grace,
 * or passes the warning on to the broadcaster. The grace is a ServiceTimeoutTask of kind 2, posted
 * on the service handler and kept in audioFocusGraceTask, so a later warning or
 * clearAudioFocusGrace can find and cancel it.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/**
 * 服务层 onConnectionWarning 分发任务：按 type 分支处理中断宽限、宽限清除或转发给监听方。
 */
public final class ConnectionWarningTask implements Function0<Object> {
    /**
     * Chooses the branch in invoke: 7 starts the grace, 8 clears it, and any other value is
     * forwarded to the broadcaster as the type argument.
     */
    public final int code;
    public final int attempt;
    public final int maxAttempt;
    public final String message;
    public final SelreTraService service;

    public ConnectionWarningTask(int code, int attempt, int maxAttempt, String message, SelreTraService service) {
        this.code = code;
        this.attempt = attempt;
        this.maxAttempt = maxAttempt;
        this.message = message;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        int type = this.code;
        int attempt = this.attempt;
        int maxAttempt = this.maxAttempt;
        String msg = this.message;
        SelreTraService service = this.service;
        Logger.INSTANCE.w("SelreTraService", "onConnectionWarning: cause=recv_error"
                + " type=" + type + " attempt=" + attempt + " maxAttempt=" + maxAttempt + " msg=" + msg);
        switch (type) {
            // 录音中被中断：进入宽限期
            case 7:
                // Outside RECORDING a code-7 warning does nothing beyond the log, so no grace
                // starts while connecting, paused or stopping.
                if (service.state == SelreTraService.RecordingState.RECORDING) {
                    service.audioFocusLost = true;
                    Logger.INSTANCE.w("SelreTraService", "beginInterruptionGrace: cause=recv_error"
                            + " graceMs=10000 state=" + service.state);
                    ServiceTimeoutTask t;
                    // Cancelling the earlier grace task first keeps at most one pending: two
                    // code-7 warnings 4 s apart give a single expiry 10 s after the second, not
                    // one after the first.
                    ServiceTimeoutTask old = service.audioFocusGraceTask;
                    if (old != null) {
                        service.handler.removeCallbacks(old);
                    }
                    t = new ServiceTimeoutTask(service, 2);
                    service.audioFocusGraceTask = t;
                    service.handler.postDelayed(t, 10000L);
                }
                break;
            case 8:
                service.clearAudioFocusGrace();
                break;
            default:
                ListenerBroadcaster ll = service.broadcaster;
                if (ll != null) {
                    ll.onSentenceFinished(msg, type, attempt, maxAttempt);
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
