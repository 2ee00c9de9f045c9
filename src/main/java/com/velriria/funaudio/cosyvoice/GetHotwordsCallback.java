/*
 * Resumes a suspended get-hotwords coroutine with a HotwordSnapshot of the returned entries and
 * quota, or with a failure naming the rc. Unlike add, update and delete, it does not call
 * syncHotwordsFromManager.
 */
package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;


/**
 * 获取热词列表回调
 */
@SuppressWarnings("unchecked")
public final class GetHotwordsCallback implements HotwordManager.HotwordsCallback {
    public final kotlinx.coroutines.CancellableContinuation continuation;

    public GetHotwordsCallback(kotlinx.coroutines.CancellableContinuation continuation) {
        this.continuation = continuation;
    }

    @Override
    public void onResult(int rc,
                         HotwordManager.HotwordEntry[] entries,
                         HotwordManager.HotwordQuotaSet quota) {
        // If continuation.isActive() is false, the result is ignored.
        if (!continuation.isActive()) {
            return;
        }

        // An empty entries array with rc 0 still counts as success. Only a null array or a
        // non-zero rc fails.
        if (rc == 0 && entries != null) {
            Logger.INSTANCE.d("HotwordManagerExt", "getHotwords success: " + entries.length +
                    " entries, hasManualQuota=" +
                    (quota != null ? quota.hasManual : null));
            HotwordSnapshot snapshot = new HotwordSnapshot(entries, quota);
            continuation.resume(HotwordManagerExt.success(snapshot), null);
        } else {
            Logger.INSTANCE.e("HotwordManagerExt", "getHotwords failed rc=" + rc);
            continuation.resume(HotwordManagerExt.failure(new Exception("获取热词列表失败 rc=" + rc)), null);
        }
    }
}
