/*
 * Resumes a suspended update-hotword coroutine. rc 0 with a result logs the old and new word,
 * resyncs the engine's hotwords and resumes with the raw operation result. Anything else resumes
 * with a failure carrying the rc.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;


/**
 * 更新热词回调
 */
@SuppressWarnings("unchecked")
public final class UpdateHotwordCallback implements HotwordManager.OperationCallback {
    public final kotlinx.coroutines.CancellableContinuation continuation;
    /**
     * oldWord and newWord appear only in the success log line.
     */
    public final String oldWord;
    public final String newWord;

    public UpdateHotwordCallback(kotlinx.coroutines.CancellableContinuation continuation,
                          String oldWord, String newWord) {
        this.continuation = continuation;
        this.oldWord = oldWord;
        this.newWord = newWord;
    }

    @Override
    public void onResult(int rc,
                         HotwordManager.HotwordOperationResult result,
                         HotwordManager.HotwordQuotaSet quotaSet) {
        // If continuation.isActive() is false, the result is ignored.
        if (!continuation.isActive()) {
            return;
        }

        // A null result with rc 0 is treated as failure.
        if (rc == 0 && result != null) {
            Logger.INSTANCE.d("HotwordManagerExt", "updateHotword success: " + oldWord +
                    " -> " + newWord + ", hasInvalid=" + result.hasInvalidItems());
            KeyboardEngine.INSTANCE.syncHotwordsFromManager();
            // Unlike add, the quota set is dropped and only the operation result is returned.
            continuation.resume(HotwordManagerExt.success(result), null);
        } else {
            Logger.INSTANCE.e("HotwordManagerExt", "updateHotword failed rc=" + rc);
            continuation.resume(HotwordManagerExt.failure(new Exception("更新热词失败 rc=" + rc)), null);
        }
    }
}
