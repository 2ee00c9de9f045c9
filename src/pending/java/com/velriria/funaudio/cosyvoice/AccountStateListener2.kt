/*
 * Reacts to account state changes in one of two ways, chosen by mode. In state-change mode it
 * sends at most one usage ping per shared flag once an authenticated user arrives, and resets TTS
 * on every change. In any other mode it has the tracker turn the state and user into an identity
 * and passes that identity to the change listener.
 */
package com.velriria.funaudio.cosyvoice

import android.app.Application
import kotlin.jvm.internal.Ref
import org.json.JSONObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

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
        code: Int,
        message: String?,
        user: JSONObject?
    ) {
        // Any mode other than MODE_STATE_CHANGE takes the identity branch, not just
        // MODE_STATUS_STREAM.
        when (mode) {
            MODE_STATE_CHANGE -> {
                if (state == AccountManager.AccountState.AUTHENTICATED && user != null) {
                    val pingSent = param1 as Ref.BooleanRef
                    // The shared flag limits the usage ping to one per flag, even across repeated
                    // authenticated states.
                    if (!pingSent.element) {
                        pingSent.element = true
                        StatsManager.pingUsageAsync()
                    }
                }

                // TTS is reset on every state change, not only on authentication, and runs off the
                // main thread.
                val app = param2 as Application
                AppLauncher.appScope.launch(Dispatchers.Default) {
                    TtsManager.reset(app)
                }
            }
            else -> {
                val tracker = param2 as AccountIdentityTracker
                // Only state and user feed the identity; code and message are ignored in both
                // branches.
                val identity = tracker.toIdentity(state, user)

                val listener = param1 as AccountIdentityTracker.ChangeListener
                listener.onChanged(identity)
            }
        }
    }

    companion object {
        const val MODE_STATE_CHANGE = 0
        const val MODE_STATUS_STREAM = 1
    }
}
