/*
 * Completes a suspended add-hotwords coroutine from the manager's callback. On success it logs,
 * resyncs the keyboard engine's hotwords and resumes with a HotwordAddResult wrapped by
 * HotwordManagerExt.success. On failure it resumes with a failure whose message carries the rc.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;


/**
 * 添加热词回调
 */
@SuppressWarnings("unchecked")
public final class AddHotwordsCallback implements HotwordManager.OperationCallback {
    public final kotlinx.coroutines.CancellableContinuation continuation;

    public AddHotwordsCallback(kotlinx.coroutines.CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onResult(int rc,
                         HotwordManager.HotwordOperationResult result,
                         HotwordManager.HotwordQuotaSet quotaSet) {
        // If continuation.isActive() is false, nothing is logged and nothing is resumed.
        if (!continuation.isActive()) {
            return;
        }

        // Success needs both rc 0 and a non-null result; rc 0 with a null result still takes the
        // failure branch.
        if (rc == 0 && result != null) {
            Logger.INSTANCE.d("HotwordManagerExt", "addHotwords success, hasInvalid=" +
                    result.hasInvalidItems() + ", rejectedByLimit=" +
                    (quotaSet != null && quotaSet.hasManual && quotaSet.manual != null
                            ? quotaSet.manual.rejectedByLimit : null));
            // The engine resync is called before the coroutine resumes.
            KeyboardEngine.INSTANCE.syncHotwordsFromManager();
            HotwordAddResult addResult = new HotwordAddResult(result, quotaSet);
            // The second argument to resume is the onCancellation handler, passed here as null.
            continuation.resume(HotwordManagerExt.success(addResult), null);
        } else {
            Logger.INSTANCE.e("HotwordManagerExt", "addHotwords failed rc=" + rc);
            continuation.resume(HotwordManagerExt.failure(new Exception("添加热词失败 rc=" + rc)), null);
        }
    }
}
