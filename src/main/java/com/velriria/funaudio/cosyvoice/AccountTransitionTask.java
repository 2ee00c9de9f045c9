/*
 * Applies a login-state change to the shared state in LoginCoordinator when invoked. A true flag
 * forces the flow into FAILED and releases the receivers, the timeout and the activity references,
 * while false only asks the flow to cancel. Both paths store the flag in cachedRetry and log the
 * transition from the phase seen before the change.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;

import com.velriria.funaudio.cosyvoice.ui.CustomLoginActivity;

import callbacks.Provider;

import java.lang.ref.Reference;

/**
 * 账号状态转换回调 —— 处理登录态变化（判定失败或请求取消）。
 */
public final class AccountTransitionTask implements Provider {
    public final boolean loggedIn;

    public AccountTransitionTask(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    @Override
    public final Object invoke() {
        boolean loggedIn = this.loggedIn;
        LoginCoordinator.cachedRetry = loggedIn;
        LoginFlowGate flowState = LoginCoordinator.flowState;
        LoginFlowGate.Phase oldPhase = flowState.phase;
        if (loggedIn) {
            // Incrementing version before the phase becomes FAILED changes the number that version
            // checks compare against.
            flowState.version++;
            flowState.phase = LoginFlowGate.Phase.FAILED;
            Context ctx = LoginCoordinator.appContext;
            if (ctx != null) {
                // Receivers are unregistered only when an app context has been stored; otherwise
                // this step is skipped.
                LoginCoordinator.unregisterInitReceiver(ctx);
                LoginCoordinator.unregisterLoginReceiver(ctx);
            }
            LoginCoordinator.cancelTimeout();
            LoginCoordinator.mainActivityRef = null;
            LoginCoordinator.suppressed = false;
            Reference<CustomLoginActivity> ref = LoginCoordinator.loginActivityRef;
            CustomLoginActivity activity = ref != null ? ref.get() : null;
            if (activity != null) {
                activity.finishIfActive();
            }
        } else {
            flowState.requestCancel();
        }
        LoginCoordinator.logFlowTransition(oldPhase, "account_transition:" + loggedIn);
        return kotlin.Unit.INSTANCE;
    }
}
