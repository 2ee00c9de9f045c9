/*
 * Bridges the equity engine's JSON callback into a waiting coroutine. Code 0 with non-empty JSON
 * resumes it with that text. Any other case resumes it with null, and a nonzero code is logged
 * first.
 */
package com.velriria.funaudio.cosyvoice.equity;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * rc=0 且 json 非空为成功；否则以 null 恢复续体（rc!=0 时记录日志）。
 */
public final class EquityJsonForwarder implements EquityEngine.EquityJsonCallback {
    public final kotlinx.coroutines.CancellableContinuation<? super String> continuation;

    public EquityJsonForwarder(kotlinx.coroutines.CancellableContinuation<? super String> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onEquityJson(int rc, String json) {
        // A continuation that was cancelled or already resumed is left alone, so a late callback
        // is dropped.
        if (!continuation.isActive()) return;
        if (rc == 0 && json != null && !json.isEmpty()) {
            continuation.resume(json, null);
        } else {
            if (rc != 0) {
                Logger.INSTANCE.e("EquityEngine", "getSnapshot failed: cause=equity rc=" + rc);
            }
            // Code 0 with null or empty JSON also lands here and resumes with null, but without a
            // log line.
            continuation.resume(null, null);
        }
    }
}
