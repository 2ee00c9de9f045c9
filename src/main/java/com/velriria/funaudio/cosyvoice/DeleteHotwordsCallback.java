/*
 * Bridges the manager's delete callback to a suspended coroutine. On rc 0 it resyncs the engine's
 * hotwords and resumes with Unit; otherwise it resumes with a failure carrying the rc.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;


/**
 * 删除热词回调
 */
@SuppressWarnings("unchecked")
public final class DeleteHotwordsCallback implements HotwordManager.DeleteCallback {
    public final kotlinx.coroutines.CancellableContinuation continuation;
    /**
     * Used only in the success log line.
     */
    public final String[] words;

    public DeleteHotwordsCallback(kotlinx.coroutines.CancellableContinuation continuation, String[] words) {
        this.continuation = continuation;
        this.words = words;
    }

    @Override
    public void onResult(int rc) {
        // If continuation.isActive() is false, the result is ignored.
        if (!continuation.isActive()) {
            return;
        }

        // Unlike add and update, success depends on rc alone, because this callback receives no
        // result object.
        if (rc == 0) {
            Logger.INSTANCE.d("HotwordManagerExt", "deleteHotwords success: " +
                    java.util.Arrays.toString(words));
            KeyboardEngine.INSTANCE.syncHotwordsFromManager();
            continuation.resume(HotwordManagerExt.success(kotlin.Unit.INSTANCE), null);
        } else {
            Logger.INSTANCE.e("HotwordManagerExt", "deleteHotwords failed rc=" + rc);
            continuation.resume(HotwordManagerExt.failure(new Exception("删除热词失败 rc=" + rc)), null);
        }
    }
}
