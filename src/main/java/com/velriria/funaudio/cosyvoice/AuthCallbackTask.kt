/*
 * Runnable that applies an account-state change coming from an auth callback. When the account
 * drops to anonymous with a nonzero reason, it sends the user back to login. Callbacks from
 * suppressed or stale sessions are dropped. Recovery uses in-app login when an activity is
 * current, and otherwise launches MainActivity fresh.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.content.Intent
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.MainActivity

class AuthCallbackTask(
    val state: AccountManager.AccountState,
    val sessionId: Long,
    val reason: Int,
    val context: Context
) : Runnable {
    override fun run() {
        val prev = LoginCoordinator.accountState
        // The new state is stored before the staleness check, so even a dropped callback updates
        // it.
        LoginCoordinator.accountState = state
        if (LoginCoordinator.suppressed || !LoginCoordinator.flowState.isCurrent(sessionId)) {
            Logger.i(
                "AuthService",
                "drop auth callback: sessionId=$sessionId current=${LoginCoordinator.flowState.currentId}"
            )
            return
        }

        // A move out of CLAIMING into anonymous is not treated as a failure.
        if (state == AccountManager.AccountState.ANONYMOUS &&
            reason != 0 &&
            prev != AccountManager.AccountState.CLAIMING
        ) {
            Logger.w("AuthService", "auth failure: previousState=$prev reason=$reason sessionId=$sessionId")
            if (AppSupportUtils.currentActivity() != null) {
                LoginCoordinator.requestLogin(context)
            } else {
                try {
                    context.startActivity(Intent(context, MainActivity::class.java).apply {
                        // NEW_TASK is needed to start an activity from a context that may not be
                        // an activity. The extra carries the session id.
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("auth_recovery_epoch", sessionId)
                    })
                } catch (e: RuntimeException) {
                    Logger.e("AuthService", "auth recovery launch failed sessionId=$sessionId error=${e.message}")
                }
            }
        }
    }
}
