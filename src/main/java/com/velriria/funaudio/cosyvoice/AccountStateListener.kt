package com.velriria.funaudio.cosyvoice

import org.json.JSONObject

/**
 * (Build copy: only the latency service's kind, which ends a running latency run on sign-out; kind
 * 0, the login flow's, stays in the full file in src/pending.)
 */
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
        val diagnostics = owner as ServerLatencyService
        diagnostics.mainHandler.post(TaskRunnable(0, diagnostics, state))
    }
}
