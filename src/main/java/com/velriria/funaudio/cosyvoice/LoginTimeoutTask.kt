/*
 * Runs one of two timed steps of the login flow for one session id, with kind choosing which. Kind
 * 0 resumes login only while the id still matches the coordinator's current flow version. Any
 * other kind treats the run as the SDK start timing out.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.SystemClock
import com.velriria.funaudio.cosyvoice.tools.Logger

class LoginTimeoutTask(
    private val sessionId: Long,
    private val context: Context,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Continue the login only while this session is still the current one.
                if (LoginCoordinator.flowState.matchesVersion(sessionId)) {
                    LoginCoordinator.requestLogin(context)
                }
            }
            else -> {
                // The login SDK did not start in time: fail the session and clean up.
                val flowState = LoginCoordinator.flowState
                // Captured before failIfPending so the logged transition shows the phase the flow
                // was in before it failed.
                val phase = flowState.phase
                // All cleanup below runs only when failIfPending returns true for this session id.
                if (flowState.failIfPending(sessionId)) {
                    LoginCoordinator.logFlowTransition(phase, "sdk_start_timeout")
                    val sessionAgeMs = SystemClock.elapsedRealtime() - LoginCoordinator.sessionStartMs
                    Logger.e(
                        "AuthService",
                        "login SDK start timeout: sessionId=$sessionId sessionAgeMs=$sessionAgeMs",
                    )
                    LoginCoordinator.unregisterInitReceiver(context)
                    LoginCoordinator.unregisterLoginReceiver(context)
                    LoginCoordinator.showLoginError(context)
                    // Drops the coordinator's reference to the pending timeout task once it has
                    // fired.
                    LoginCoordinator.timeoutTask = null
                }
            }
        }
    }
}
