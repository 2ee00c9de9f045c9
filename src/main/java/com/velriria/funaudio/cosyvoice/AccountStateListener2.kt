package com.velriria.funaudio.cosyvoice

import org.json.JSONObject

/**
 * Passes each account state change on to [listener] as an identity; [AccountIdentityTracker]
 * registers one per listener. The casts throw on a mismatch.
 */
class AccountStateListener2(
    private val mode: Int,
    private val listener: Any,
    private val tracker: Any
) : AccountManager.OnStateChangeListener {

    override fun onStateChanged(
        state: AccountManager.AccountState,
        code: Int,
        message: String?,
        user: JSONObject?
    ) {
        when (mode) {
            else -> {
                val tracker = tracker as AccountIdentityTracker
                val identity = AccountIdentityTracker.toIdentity(state, user)

                val listener = listener as ChangeListener
                listener(identity)
            }
        }
    }

    companion object {
        const val MODE_STATE_CHANGE = 0
        const val MODE_STATUS_STREAM = 1
    }
}
