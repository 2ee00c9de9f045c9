/*
 * Runs delayed service work posted on the service handler: an annotation upload, the stop timeout,
 * or the end of the 10-second interruption grace.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * 服务层定时兜底任务，按 {@link #kind} 分支执行对应逻辑。
 */
public final class ServiceTimeoutTask implements Runnable {

    public final SelreTraService service;
    public final int kind;

    /**
     * @param kind 0=执行 uploadAnnotationsNow, 1=停止超时, 2=中断宽限到期
     */
    public ServiceTimeoutTask(SelreTraService service, int kind) {
        this.service = service;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                service.uploadAnnotationsNow();
                return;
            case 1:
                // The timeout forces completion only while the stop is still pending; once the
                // service has left STOPPING, the task does nothing.
                if (service.state == SelreTraService.RecordingState.STOPPING) {
                    Logger.INSTANCE.w("SelreTraService",
                            "startStopTimeout expired: cause=timeout_error timeoutMs=60000 state=" + service.state);
                    service.handleStopComplete();
                }
                return;
            // Any kind other than 0 or 1 lands here, not only 2.
            default:
                // If the flag was cleared or the service left RECORDING during the 10 s, the
                // expiry does nothing; otherwise it pauses recording and signals a reset.
                if (service.audioFocusLost && service.state == SelreTraService.RecordingState.RECORDING) {
                    Logger.INSTANCE.w("SelreTraService",
                            "beginInterruptionGrace expired: cause=timeout_error graceMs=10000 state=" + service.state);
                    service.audioFocusLost = false;
                    service.pauseRecording();
                    ListenerBroadcaster listener = service.broadcaster;
                    if (listener != null) {
                        listener.onReset();
                    }
                }
        }
    }
}
