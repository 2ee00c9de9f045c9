/*
 * Bridges AccountManager state callbacks to ChangeListener instances: each added listener is
 * wrapped in a status-stream AccountStateListener2 and kept in a map, so the same wrapper can
 * later be unregistered.
 */
package com.velriria.funaudio.cosyvoice

import org.json.JSONObject
import java.util.LinkedHashMap

/**
 * Listens to [AccountManager] and notifies listeners of user identity changes.
 */
class AccountIdentityTracker {
    private val listeners = LinkedHashMap<ChangeListener, AccountStateListener2>()

    companion object {
        // The state is mapped by enum name, so valueOf throws if a name has no match; a missing or
        // empty userId becomes null.
        fun toIdentity(state: AccountManager.AccountState, userInfo: JSONObject?): AccountSnapshot {
            return AccountSnapshot(
                state = AccountIdentityState.State.valueOf(state.name),
                userId = userInfo?.optString("userId", "")
                  ?.takeIf { it.isNotEmpty() },
            )
        }
    }

    fun addListener(listener: ChangeListener) {
        val stateListener = AccountStateListener2(AccountStateListener2.MODE_STATUS_STREAM, listener, this)
        // The map update is locked, and registration with AccountManager happens after it, outside
        // the lock.
        synchronized(listeners) { listeners[listener] = stateListener }
        AccountManager.addStateChangeListener(stateListener)
    }

    fun removeListener(listener: ChangeListener) {
        val stateListener = synchronized(listeners) { listeners.remove(listener) }
        stateListener?.let(AccountManager::removeStateChangeListener)
    }
}
