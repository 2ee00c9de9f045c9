/*
 * Uploads one latency report when invoked and makes sure the continuation is still dispatched when
 * the upload never starts. If the auth check passes, uploadReport gets a BooleanResultAdapter
 * carrying the argument and continuation, and a return code of 0 leaves completion to that
 * adapter. Any other code, a failed check or any Throwable maps to -1, and an UploadTask with
 * false is then posted to the host's handler.
 */
package com.velriria.funaudio.cosyvoice;

import callbacks.Provider;

import kotlin.Unit;

/**
 * 时延探测任务：探测未启用、抛异常或提交返回非 0 时，立即派发收尾动作。
 */
public final class LatencyProbeTask implements Provider {
    public final ServerLatencyTracker runner;
    public final LatencyReport scope;
    public final String key;
    public final Object argument;
    public final ServiceTaskAction continuation;

    public LatencyProbeTask(ServerLatencyTracker runner, LatencyReport scope, String key, Object argument, ServiceTaskAction continuation) {
        this.runner = runner;
        this.scope = scope;
        this.key = key;
        this.argument = argument;
        this.continuation = continuation;
    }

    @Override
    public Object invoke() {
        ServerLatencyTracker tracker = runner;
        LatencyReport report = scope;
        String name = key;
        Object arg = argument;
        ServiceTaskAction action = continuation;
        Integer rc;
        try {
            if (((Boolean) tracker.getAuthCheck().invoke()).booleanValue()) {
                rc = Integer.valueOf(((Number) tracker.getSettings().uploadReport(report, name, new BooleanResultAdapter(tracker, tracker, arg, action))).intValue());
            } else {
                rc = -1;
            }
        } catch (Throwable th) {
            rc = -1;
        }
        if (rc.intValue() != 0) {
            tracker.getHostRef().getValue().post(new UploadTask(action, tracker, arg, false));
        }
        return Unit.INSTANCE;
    }
}
