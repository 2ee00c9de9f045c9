/*
 * Implements five callback interfaces at once and forwards each callback to a static handler, with
 * first and second cast to the types that handler needs. which selects the handler only in the
 * two-argument onResult, which serves both restore-session and logout; the other callbacks ignore
 * it.
 */
package com.velriria.funaudio.cosyvoice;

import callbacks.ValueCallback2;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

// 一个类承接多种回调接口，按 which 和参数类型分派到对应的静态处理方法。
public final class CallbackAdapter implements AccountManager.RestoreSessionCallback, AccountManager.LogoutCallback, AccountManager.DeleteAccountCallback, HotwordManager.OperationCallback, VoiceInputManager.RecordingRecoveryCallback {
    public final int which;
    public final Object first;
    public final Object second;

    public CallbackAdapter(int which, Object first, Object second) {
        this.which = which;
        this.first = first;
        this.second = second;
    }

    @Override
    public void onResult(int rc, String message) {
        // which 0 routes to the restore handler; any other value routes to logout.
        switch (which) {
            case 0:
                AccountManager.postRestoreResult((AtomicBoolean) first, (ValueCallback2) second, rc, message);
                break;
            default:
                AccountManager.postLogoutResult((AtomicBoolean) first, (AccountManager.LogoutCallback) second, rc, message);
                break;
        }
    }

    @Override
    public void onResult(boolean success, int userCode, String message) {
        // first must be the AtomicBoolean and second the delete callback, or the casts throw.
        AccountManager.postDeleteAccountResult((AtomicBoolean) first, (AccountManager.DeleteAccountCallback) second, success, userCode, message);
    }

    @Override
    public void onResult(int rc, HotwordManager.HotwordOperationResult result, HotwordManager.HotwordQuotaSet quotaSet) {
        // The hotword result is posted to the main thread as an InputStateTask built from first,
        // rc, result, second cast to String, and the literal 1.
        ExecutorService ioExecutor = FunAudioInputMethodService.ioExecutor;
        ((FunAudioInputMethodService) first).runOnMainThread(new InputStateTask((FunAudioInputMethodService) first, rc, result, (String) second, 1));
    }

    @Override
    public void onPrepared(String error, int errorCode) {
        VoiceInputManager.dispatchCancelForRecovery((VoiceInputManager) first, (VoiceInputManager.RecordingRecoveryCallback) second, error, errorCode);
    }
}
