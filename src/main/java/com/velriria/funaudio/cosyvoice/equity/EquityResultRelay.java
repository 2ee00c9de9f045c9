/*
 * Hands any result code, zero or not, unchanged to the waiting coroutine, and does nothing once
 * that coroutine is no longer active.
 */
package com.velriria.funaudio.cosyvoice.equity;

/**
 * 适配器：把整数结果回调转到仍处于活动状态的续体。
 */
public final class EquityResultRelay implements EquityEngine.EquityResultCallback {
    public final kotlinx.coroutines.CancellableContinuation<? super Integer> continuation;

    public EquityResultRelay(kotlinx.coroutines.CancellableContinuation<? super Integer> continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onEquityResult(int rc) {
        if (continuation.isActive()) continuation.resume(rc, null);
    }
}
