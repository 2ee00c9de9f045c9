/*
 * Handles an engine error on the service. Code -5 is a connection failure: the service is reset
 * and the code is reported. Any other code matters only during STOPPING, where it ends the stop at
 * once.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import kotlin.jvm.functions.Function0;
import kotlin.Unit;

/**
 * 服务层 onError 分发任务：连接错误时复位并通知监听方，停止中出错时直接完成停止。
 */
public final class ErrorTask implements Function0<Object> {
    public final int code;
    public final String message;
    public final SelreTraService service;

    public ErrorTask(int code, SelreTraService service, String message) {
        this.code = code;
        this.message = message;
        this.service = service;
    }

    @Override
    public final Object invoke() {
        int code = this.code;
        String msg = this.message;
        SelreTraService service = this.service;
        switch (code) {
            case -5:
                Logger.INSTANCE.e("SelreTraService", "onError: cause=connect_error"
                        + " code=" + code + " message=" + msg + " state=" + service.state);
                // The reset runs before the broadcaster is told, and it runs even when no
                // broadcaster is set.
                service.resetToIdleAfterError("connect_error");
                ListenerBroadcaster l = service.broadcaster;
                if (l != null) {
                    l.onSegmentChanged(code);
                }
                break;
            default:
                // Outside STOPPING, a non-connection error is dropped without a log. In STOPPING
                // it completes the stop, so the stop finishes without waiting for the remaining
                // callbacks.
                if (service.state == SelreTraService.RecordingState.STOPPING) {
                    Logger.INSTANCE.e("SelreTraService", "onError while stopping: cause=recv_error"
                            + " code=" + code + " message=" + msg + " state=" + service.state);
                    service.handleStopComplete();
                }
                break;
        }
        return Unit.INSTANCE;
    }
}
