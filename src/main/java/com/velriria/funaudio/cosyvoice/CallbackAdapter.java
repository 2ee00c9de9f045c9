package com.velriria.funaudio.cosyvoice;

import java.util.concurrent.ExecutorService;

// 一个类承接多种回调接口，按 which 和参数类型分派到对应的静态处理方法。
// Build copy: only the hot word result; the whole file stays in src/pending until the account
// restore, logout, delete and recording recovery results join.
public final class CallbackAdapter implements HotwordManager.OperationCallback {
    public final int which;
    public final Object first;
    public final Object second;

    public CallbackAdapter(int which, Object first, Object second) {
        this.which = which;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onResult(int rc, HotwordManager.HotwordOperationResult result, HotwordManager.HotwordQuotaSet quotaSet) {
        ExecutorService ioExecutor = FunAudioInputMethodService.ioExecutor;
        ((FunAudioInputMethodService) first).runOnMainThread(new InputStateTask((FunAudioInputMethodService) first, rc, result, (String) second, 1));
    }
}
