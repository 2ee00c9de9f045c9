/*
 * Handles broadcasts with a handler chosen by the constructor's mode. Mode 3 relays a system wake,
 * and mode 4 advances the shared login flow held in LoginCoordinator.flowState; every other mode
 * does nothing. In mode 4 the intent action is matched to a LoginAction, then turned into a case
 * number through LoginActionMapping's table. The success, cancel and recovery branches then read
 * and change the flow's phase, version, pendingToken and pendingDismiss. They call back into
 * LoginCoordinator to log each transition, unregister this receiver, request a new login or show
 * an error.
 */
package login

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.alibaba.fastjson.JSON
import com.taobao.login4android.Login
import com.taobao.login4android.broadcast.LoginAction
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.AppSupportUtils
import com.velriria.funaudio.cosyvoice.BuildInfo
import com.velriria.funaudio.cosyvoice.LoginActionMapping
import com.velriria.funaudio.cosyvoice.LoginCoordinator
import com.velriria.funaudio.cosyvoice.LoginFlowGate
import com.velriria.funaudio.cosyvoice.ValueProvider
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.CustomLoginActivity

/** Receiver shared by several broadcasts; [mode] selects how a broadcast is handled. */
class LoginReceiver(val mode: Int) : BroadcastReceiver() {

    /**
     * Mode 3 writes a wake action to the log and notifies the account layer. Mode 4 drives the
     * login flow state machine.
     */
    override fun onReceive(context: Context, intent: Intent) {
        when (mode) {
            2 -> {
            }
            3 -> {
                Logger.i("AppLauncher", "system wake intent received: ${intent.action}")
                AccountManager.onSystemWakeNative()
            }
            4 -> {
                // Matching is by enum constant name. A null action, or a name with no matching
                // constant, gives null, which the when below turns into -1 and sends to the branch
                // that only logs.
                val action = LoginAction.values().firstOrNull { it.name == intent.action }
                val flowState = LoginCoordinator.flowState
                Logger.i(
                    "AuthService",
                    "loginReceiver: action=${intent.action} sessionId=${flowState.version} phase=${flowState.phase}",
                )
                // The action's ordinal indexes LoginActionMapping's table, and the stored value
                // picks the branch. Case 1 completes the flow ("sdk_success"), case 2 handles a
                // cancel, and cases 3 and 4 share the recovery logic.
                when (action?.let { LoginActionMapping.`$SwitchMap$com$taobao$login4android$broadcast$LoginAction`[it.ordinal] } ?: -1) {
                    // A success broadcast is dropped while cachedRetry is set or the flow reports
                    // itself cancelled.
                    1 -> if (!LoginCoordinator.cachedRetry && !flowState.isCancelled()) {
                        val previousPhase = flowState.phase
                        if (!flowState.isCancelled()) {
                            val phase = flowState.phase
                            // A success that arrives in FAILED, COMPLETED or IDLE changes nothing.
                            // Because the phase becomes COMPLETED below, a repeated success
                            // broadcast completes the flow at most once.
                            if (phase != LoginFlowGate.Phase.FAILED &&
                                phase != LoginFlowGate.Phase.COMPLETED &&
                                phase != LoginFlowGate.Phase.IDLE
                            ) {
                                flowState.phase = LoginFlowGate.Phase.COMPLETED
                                LoginCoordinator.logFlowTransition(previousPhase, "sdk_success")
                                LoginCoordinator.cancelTimeout()
                                // The credential is the "havanaLoginCredential" field of the login
                                // SDK's ext JSON. A null JSON string, a null parse result, a
                                // missing field or a RuntimeException while parsing all yield
                                // null.
                                val token = try {
                                    Login.getExtJson()?.let {
                                        JSON.parseObject(it)?.getString("havanaLoginCredential")
                                    }
                                } catch (e: RuntimeException) {
                                    Logger.e(
                                        "AuthService",
                                        "login credential parse failed sessionId=${LoginCoordinator.flowState.version} errorType=${e::class.java.simpleName}",
                                    )
                                    null
                                }
                                // A present but empty credential is logged and not claimed, yet
                                // the server environment is still saved. For example,
                                // {"havanaLoginCredential":""} logs "credential is empty" and then
                                // calls setLoginServerEnv.
                                if (token != null) {
                                    if (token.isEmpty()) {
                                        Logger.e("HavanaAccountOps", "claim: credential is empty")
                                    } else {
                                        AccountManager.claimNative(token)
                                    }
                                    AppPreferences.setLoginServerEnv(context.applicationContext, BuildInfo.env)
                                } else {
                                    Logger.e("AuthService", "NOTIFY_LOGIN_SUCCESS: credential missing sessionId=${LoginCoordinator.flowState.version}")
                                }
                                // The receiver is unregistered on every completed path, whether or
                                // not a credential was found.
                                LoginCoordinator.unregisterLoginReceiver(context.applicationContext)
                            }
                        }
                    }
                    2 -> {
                        val phase = flowState.phase
                        // A cancel acts only on an INTERRUPTED flow with no pendingToken. The
                        // version is what the logs print as sessionId, so bumping it marks later
                        // lines as a new session.
                        if (phase == LoginFlowGate.Phase.INTERRUPTED && flowState.pendingToken == null) {
                            flowState.version++
                            flowState.phase = LoginFlowGate.Phase.CANCELLED
                            LoginCoordinator.logFlowTransition(
                                phase,
                                "sdk_cancel_after_destroy",
                            )
                            LoginCoordinator.cancelLogin(context.applicationContext, ValueProvider(2))
                        } else {
                            Logger.i(
                                "AuthService",
                                "sdk cancel acknowledgement: registered=${flowState.isCancelled()} sessionId=${flowState.version}",
                            )
                        }
                    }
                    3, 4 -> {
                        val applicationContext = context.applicationContext
                        // Cases 3 and 4 can only come from a non-null action, since a null action
                        // maps to -1.
                        val reason = action!!.name
                        val phase = flowState.phase
                        // An interrupted login is retried while recovery attempts remain.
                        if (phase == LoginFlowGate.Phase.INTERRUPTED && flowState.pendingToken == null) {
                            // pendingDismiss counts the remaining recovery attempts. Starting at
                            // 2, the first two failures decrement it to 1 and then 0 and retry.
                            // The third finds 0 and falls through to FAILED.
                            val attemptsLeft = flowState.pendingDismiss
                            if (attemptsLeft != 0) {
                                flowState.pendingDismiss = attemptsLeft - 1
                                flowState.phase = LoginFlowGate.Phase.IDLE
                                LoginCoordinator.logFlowTransition(phase, reason)
                                LoginCoordinator.unregisterLoginReceiver(applicationContext)
                                val activity = AppSupportUtils.currentActivity()
                                // A new login is requested only when a current activity exists and
                                // is not CustomLoginActivity. Otherwise the flow is left IDLE with
                                // the receiver unregistered. The return skips the error handling
                                // below.
                                if (activity != null && activity !is CustomLoginActivity) {
                                    LoginCoordinator.requestLogin(applicationContext)
                                }
                                return
                            }
                            flowState.phase = LoginFlowGate.Phase.FAILED
                        }
                        // The phase differs from the one read above only when it was just set to
                        // FAILED. So the error is shown only after attempts run out, and every
                        // other phase, including INTERRUPTED with a pendingToken, is just logged.
                        val latestPhase = flowState.phase
                        if (latestPhase != phase) {
                            LoginCoordinator.logFlowTransition(phase, "recovery_limit")
                            LoginCoordinator.unregisterLoginReceiver(applicationContext)
                            Logger.e("AuthService", "login recovery exhausted: sessionId=${flowState.version}")
                            LoginCoordinator.showLoginError(applicationContext)
                        } else {
                            Logger.i(
                                "AuthService",
                                "skip login recovery: reason=$reason phase=$latestPhase sessionId=${flowState.version}",
                            )
                        }
                    }
                    else -> Logger.i("AuthService", "ignore login broadcast: action=${intent.action}")
                }
            }
        }
    }

    private fun onIntent(context: Context?, intent: Intent?) {
    }

    companion object {
        const val DEFAULT_MODE = 0

        @JvmField
        @Volatile
        var wakeHandled = false
    }

}
