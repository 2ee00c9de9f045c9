package com.velriria.funaudio.cosyvoice

import org.json.JSONObject

/**
 * The meaning of param1 and param2 depends on mode, and the casts throw on a mismatch.
 */
class AccountStateListener2(
    private val mode: Int,
    private val param1: Any,
    private val param2: Any
) : AccountManager.OnStateChangeListener {

    override fun onStateChanged(
        state: AccountManager.AccountState,
        accountId: Int,
        accountName: String?,
        accountInfo: JSONObject?
    ) {
        when (mode) {
            else -> {
                val tracker = param2 as AccountIdentityTracker
                val identity = AccountIdentityTracker.toIdentity(state, accountInfo)

                val listener = param1 as ChangeListener
                listener(identity)
            }
        }
    }

    companion object {
        const val MODE_STATE_CHANGE = 0
        const val MODE_STATUS_STREAM = 1
    }
}
