/*
 * Bridges the engine's summary-unlock callback to a suspended coroutine, resuming it with the
 * error code and the remaining summary count as a pair.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import kotlin.Pair;

/**
 * 续体仍处于活动状态时，以 (errorCode, summaryLeft) 恢复它。
 */
public final class SummaryUnlockContinuation implements SelreTraEngine.NativeSummaryUnlockCallback {

    public final kotlinx.coroutines.CancellableContinuation<Pair<Integer, Integer>> continuation;

    public SummaryUnlockContinuation(kotlinx.coroutines.CancellableContinuation<Pair<Integer, Integer>> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onSummaryUnlockResult(int errorCode, int summaryLeft) {
        // Late callbacks after cancellation or after a first resume are dropped.
        if (continuation.isActive()) {
            continuation.resumeWith(new Pair<>(errorCode, summaryLeft));
        }
    }
}
