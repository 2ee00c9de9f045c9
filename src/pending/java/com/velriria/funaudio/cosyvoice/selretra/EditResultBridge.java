/*
 * Passes the engine's edit result code to the held continuation, calling its f only when its A
 * returns true; otherwise the code is dropped.
 */
package com.velriria.funaudio.cosyvoice.selretra;

/**
 * 续体仍处于活动状态时，以编辑结果码恢复它。
 */
public final class EditResultBridge implements SelreTraEngine.NativeEditCallback {

    public final kotlinx.coroutines.f_2 continuation;

    public EditResultBridge(kotlinx.coroutines.f_2 continuation) {
        this.continuation = continuation;
    }

    @Override
    public final void onEditResult(int retCode) {
        if (continuation.A()) {
            continuation.f(retCode);
        }
    }
}
