package com.velriria.funaudio.cosyvoice;

import com.velriria.funaudio.cosyvoice.tools.Logger;

import kotlin.Result;

/**
 * 删除热词回调
 */
public final class DeleteHotwordsCallback implements HotwordManager.DeleteCallback {
    public final kotlinx.coroutines.f_2 continuation;
    public final String[] words;

    public DeleteHotwordsCallback(kotlinx.coroutines.f_2 continuation, String[] words) {
        this.continuation = continuation;
        this.words = words;
    }

    @Override
    public void onResult(int rc) {
        // If continuation.A() is false, the result is ignored.
        if (!continuation.A()) {
            return;
        }

        // Only rc 0 counts as success. On success the deleted words are logged and the hotwords
        // are synced before the continuation resumes.
        if (rc == 0) {
            Logger.INSTANCE.d("HotwordManagerExt", "deleteHotwords success: " +
                    kotlin.collections.j_2.w(words));
            KeyboardEngine.INSTANCE.syncHotwordsFromManager();
            continuation.f(new Result<>(kotlin.g_2.a));
        } else {
            Logger.INSTANCE.e("HotwordManagerExt", "deleteHotwords failed rc=" + rc);
            continuation.f(new Result<>(kotlin.e_2.a(
                    new Exception("删除热词失败 rc=" + rc))));
        }
    }
}
