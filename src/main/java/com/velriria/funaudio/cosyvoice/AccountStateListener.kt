package com.velriria.funaudio.cosyvoice

import android.content.Context
import org.json.JSONObject

class AccountStateListener(
    private val kind: Int,
    private val owner: Any,
) : AccountManager.OnStateChangeListener {
    override fun onStateChanged(
        state: AccountManager.AccountState,
        code: Int,
        message: String?,
        user: JSONObject?,
    ) {
        // Kind 0 expects a Context owner, any other kind a ServerLatencyService; the state change is
        // handed off to a main-thread handler either way.
        when (kind) {
            0 -> {
                val context = owner as Context
                // Tags the task with the session current at callback time so a later login can
                // tell stale results apart.
                val sessionId = LoginCoordinator.latestSessionId
                LoginCoordinator.mainHandler.post(AuthCallbackTask(state, sessionId, code, context))
            }
            else -> {
                val diagnostics = owner as ServerLatencyService
                diagnostics.mainHandler.post(TaskRunnable(0, diagnostics, state))
            }
        }
    }
}
