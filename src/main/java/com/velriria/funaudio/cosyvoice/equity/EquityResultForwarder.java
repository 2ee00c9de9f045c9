/*
 * Passes the equity engine's integer result code to a waiting coroutine, resuming it with that
 * code only while the coroutine is still active.
 */
package com.velriria.funaudio.cosyvoice.equity;

/**
 * 把整数结果回调转发给仍处于活动状态的续体。
 */
public final class EquityResultForwarder implements EquityEngine.EquityResultCallback {
    public final kotlinx.coroutines.CancellableContinuation<? super Integer> continuation;

    public EquityResultForwarder(kotlinx.coroutines.CancellableContinuation<? super Integer> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onEquityResult(int rc) {
        if (continuation.isActive()) continuation.resume(rc, null);
    }
}
