/*
 * Bridges the engine's edit callback to a suspended coroutine that is waiting for the integer
 * result code.
 */
package com.velriria.funaudio.cosyvoice.selretra;

/**
 * 续体仍处于活动状态时，以编辑结果码恢复它。
 */
public final class EditResultContinuation implements SelreTraEngine.NativeEditCallback {

    public final kotlinx.coroutines.CancellableContinuation<Integer> continuation;

    public EditResultContinuation(kotlinx.coroutines.CancellableContinuation<Integer> continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onEditResult(int retCode) {
        // Callbacks that arrive after cancellation or after a first resume are ignored.
        if (continuation.isActive()) {
            continuation.resumeWith(retCode);
        }
    }
}
