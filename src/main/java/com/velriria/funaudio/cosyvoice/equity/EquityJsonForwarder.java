package com.velriria.funaudio.cosyvoice.equity;

import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * rc=0 且 json 非空为成功；否则以 null 恢复续体（rc!=0 时记录日志）。
 */
public final class EquityJsonForwarder implements EquityEngine.EquityJsonCallback {
    /**
     * Resumed at most once, and only while it is still active.
     */
    public final kotlinx.coroutines.f_2 continuation;

    public EquityJsonForwarder(kotlinx.coroutines.f_2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onEquityJson(int rc, String json) {
        // A continuation that is no longer active gets nothing, not even null.
        if (!continuation.A()) return;
        // An empty json counts as failure just like null, so callers only ever get non-empty text
        // or null.
        if (rc == 0 && json != null && !json.isEmpty()) {
            continuation.f(json);
        } else {
            // rc=0 with empty json resumes with null but is not logged.
            if (rc != 0) {
                androidx.window.embedding.b_2.r("getSnapshot failed: cause=equity rc=", rc, Logger.INSTANCE, "EquityEngine");
            }
            continuation.f(null);
        }
    }
}
