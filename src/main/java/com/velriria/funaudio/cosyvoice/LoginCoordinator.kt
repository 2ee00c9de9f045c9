/*
 * Coordinates the login flow as a process-wide singleton. requestLogin starts a versioned session
 * in flowState, arms a 15 s timeout and opens the SDK login page, either at once or after the
 * SDK's init broadcast. startSdkLogin, onLoginActivityDestroyed and cancelLogin then move the
 * phase on. MainActivity instances ask allowMainEntry and handleMainRecovery whether they may
 * proceed; a Main that arrives while flowState.isCancelled() is parked in mainActivityRef, and
 * enterMainIfReady releases it once no login page holds the flow. flowState.version works as the
 * session id, and startSdkLogin ignores calls that carry an older id.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.content.IntentFilter
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import callbacks.ActionCallback
import com.ali.user.mobile.common.api.AliUserLogin
import com.taobao.login4android.Login
import com.taobao.login4android.broadcast.LoginBroadcastHelper
import com.taobao.login4android.login.LoginController
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.CustomLoginActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.fragments.CustomMobileLoginFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.CustomOneKeyLoginFragment
import login.LoginReceiver
import java.lang.ref.WeakReference

/**
 * 登录流程协调器 — 单例，管理 Main/Login Activity 生命周期。
 *
 * 职责：登录请求、流程状态管理、Main 启动门禁。
 */
object LoginCoordinator {

    /**
     * Exposes the object to Java callers as a static field, so they can reach it as
     * LoginCoordinator.instance.
     */
    @JvmField val instance: LoginCoordinator = this

    var accountState: AccountManager.AccountState = AccountManager.AccountState.ANONYMOUS

    @JvmField val accountChangeLiveData: MutableLiveData<AccountManager.AccountState> = MutableLiveData()

    /**
     * Weakly holds the Main that waits for the login page to exit. handleMainRecovery sets it, and
     * enterMainIfReady and cancelLogin clear it; this reference does not keep a destroyed Main
     * alive.
     */
    @JvmField var mainActivityRef: WeakReference<MainActivity>? = null
    @JvmField var loginActivityRef: WeakReference<CustomLoginActivity>? = null
    /**
     * Read only by handleMainRecovery: when true, an untracked Main launched for login is accepted
     * as the parked Main instead of being rejected. That method and cancelLogin reset it to false.
     */
    @JvmField var suppressed: Boolean = false
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Session state shared by the methods here: phase, version (the session id), pendingToken (the
     * id of the login page that holds the flow) and pendingDismiss. It starts IDLE with
     * pendingDismiss 1, the same values that enterMainIfReady restores.
     */
    @JvmField val flowState = LoginFlowGate().apply {
        phase = LoginFlowGate.Phase.IDLE
        pendingDismiss = 1
    }
    /**
     * Set by dispatchLoginCheck(true). While it is true, allowMainEntry returns false, and
     * requestLogin and startSdkLogin return without starting anything. It is volatile because
     * dispatchLoginCheck may be called from any thread.
     */
    @Volatile
    @JvmField var cachedRetry: Boolean = false
    @JvmField val loginReceiver = LoginReceiver(4)

    @JvmField
    var appContext: Context? = null
    /**
     * elapsedRealtime at which the current session started; while it is still 0, logFlowTransition
     * reports a session age of 0.
     */
    @JvmField var sessionStartMs: Long = 0
    /**
     * Guards loginReceiver, so it is registered at most once and a second unregister does nothing.
     */
    @JvmField var receiverRegistered = false
    @JvmField var instanceCounter: Long = 0

    // ── Main 门禁 ─────────────────────────────────────────────────────────

    @JvmStatic
    fun allowMainEntry(caller: MainActivity): Boolean {
        // While cachedRetry is set, no Main may enter. Otherwise any Main passes while the flow is
        // not cancelled. Once it is cancelled, only the parked Main can pass, and only if
        // enterMainIfReady resets the flow for it.
        if (!cachedRetry) {
            if (!flowState.isCancelled()) return true
            if (mainActivityRef?.get() === caller) {
                return enterMainIfReady(caller)
            }
        }
        return false
    }

    /** 流程仍挂起、当前前台就是等待中的 Main 且无登录页时，重置流程并放行该 Main。 */
    @JvmStatic
    fun enterMainIfReady(activity: MainActivity): Boolean {
        // All of these must hold at once: the activity is alive, it is in the foreground, it is
        // the parked Main, there are no background listeners, no page holds pendingToken, and the
        // flow is cancelled. In any other case the method returns false and changes no state.
        if (!activity.isFinishing && !activity.isDestroyed) {
            if (AppSupportUtils.currentActivity() === activity) {
                val previousPhase = flowState.phase
                val isWaitingMain = mainActivityRef?.get() === activity
                val noLoginPages = FunTypeApp.backgroundListeners.isEmpty()
                if (flowState.isCancelled() && isWaitingMain && noLoginPages && flowState.pendingToken == null) {
                    flowState.pendingDismiss = 1
                    // Bumping version starts a new session, so calls carrying the old id fail the
                    // version checks; for example, startSdkLogin(7, …) returns at once when
                    // version is 8.
                    flowState.version += 1
                    flowState.phase = LoginFlowGate.Phase.IDLE
                    mainActivityRef = null
                    logFlowTransition(previousPhase, "new_main_entry")
                    return true
                }
            }
        }
        return false
    }

    @JvmStatic
    fun retryMainEntry() {
        // Only a cancelled flow with a parked Main that is still alive is retried. The runnable is
        // posted rather than run, so it executes after the current callback, tagged with the
        // current version.
        if (!flowState.isCancelled()) return
        val currentMainActivity = mainActivityRef?.get() ?: return
        val sessionId = flowState.version
        mainHandler.post(DeferredActionRunnable(sessionId, currentMainActivity))
    }

    /**
     * 登录页销毁联动。
     *
     * 本登录页仍持有流程时，按是否配置变更把流程置为 RECREATING / INTERRUPTED，
     * 随后尝试放行等待中的 Main。
     */
    @JvmStatic
    fun onLoginActivityDestroyed(caller: CustomLoginActivity, loginSessionId: Long) {
        val previousPhase = flowState.phase
        val changingConfigurations = caller.isChangingConfigurations
        // Only the page that owns pendingToken may release it. A page with another id only clears
        // its own weak reference below.
        if (flowState.pendingToken == loginSessionId) {
            flowState.pendingToken = null
            if (!flowState.isCancelled()) {
                val currentPhase = flowState.phase
                if (currentPhase != LoginFlowGate.Phase.COMPLETED && currentPhase != LoginFlowGate.Phase.FAILED) {
                    // A configuration change becomes RECREATING and anything else becomes
                    // INTERRUPTED, which later blocks requestLogin. COMPLETED and FAILED are left
                    // as they are.
                    flowState.phase = if (changingConfigurations) {
                        LoginFlowGate.Phase.RECREATING
                    } else {
                        LoginFlowGate.Phase.INTERRUPTED
                    }
                }
            }
        }
        if (loginActivityRef?.get() === caller) {
            loginActivityRef = null
        }
        logFlowTransition(
            previousPhase,
            "activity_destroyed:$loginSessionId:config=${caller.isChangingConfigurations}"
        )
        // Releasing pendingToken may have met enterMainIfReady's conditions, so the parked Main is
        // retried now.
        retryMainEntry()
    }

    /**
     * 新 MainActivity 入口：校验恢复 epoch；流程进行中时把它记为等待登录退出的 Main。
     */
    @JvmStatic
    fun handleMainRecovery(activity: MainActivity, launchedForLogin: Boolean): Boolean {
        // The epoch extra is read only when present. A value that does not match the current
        // version marks a stale relaunch, and that relaunch is rejected.
        val recoveryEpoch = activity.intent?.takeIf {
            it.hasExtra("auth_recovery_epoch")
        }?.getLongExtra("auth_recovery_epoch", -1L)
        if (recoveryEpoch != null && !flowState.matchesVersion(recoveryEpoch)) {
            return false
        }
        if (recoveryEpoch != null) {
            // The extra is consumed so that a later check of the same intent does not match
            // against it again.
            activity.intent.removeExtra("auth_recovery_epoch")
        }
        if (!flowState.isCancelled()) {
            // A plain launch (not for login and with no epoch) calls requestCancel while the flow
            // is not cancelled. The change is logged only if the phase actually changed, and this
            // Main proceeds either way.
            if (!launchedForLogin && recoveryEpoch == null) {
                val previousPhase = flowState.phase
                flowState.requestCancel()
                if (previousPhase != flowState.phase) {
                    logFlowTransition(previousPhase, "explicit_retry")
                }
            }
            return true
        }
        // The flow is cancelled here. An untracked Main without an epoch becomes the parked Main,
        // unless it was launched for login while suppressed is false and the previous parked Main
        // is not changing configurations. Tracked Mains, and Mains with an epoch, get false.
        if (!AppSupportUtils.isTracked(activity) && recoveryEpoch == null) {
            val expectsNewTaskMain = mainActivityRef?.get()?.isChangingConfigurations == true
            if (launchedForLogin && !suppressed && !expectsNewTaskMain) {
                return false
            }
            suppressed = false
            mainActivityRef = WeakReference(activity)
            Logger.i("AuthService", "new Main waits for login exit: taskId=${activity.taskId} sessionId=${flowState.version}")
            return true
        }
        return false
    }

    // ── 登录请求 / 跳转 / 取消 ───────────────────────────────────────────

    /** 在主线程执行账号状态检查；forceShowPage 为 true 时置位 cachedRetry。 */
    @JvmStatic
    fun dispatchLoginCheck(forceShowPage: Boolean) {
        // cachedRetry is set before the task is built, so requestLogin and startSdkLogin already
        // see it. The task runs inline on the main thread and is posted otherwise.
        if (forceShowPage) cachedRetry = true
        val task = AccountTransitionTask(forceShowPage)
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task()
        } else {
            mainHandler.post { task() }
        }
    }

    @JvmStatic
    fun requestLogin(context: Context) {
        val fullContext = context.applicationContext
        // Off the main thread, the work goes to a LoginTimeoutTask with mode 0 and
        // latestSessionId, posted to the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            val targetSessionId = latestSessionId
            mainHandler.post(LoginTimeoutTask(targetSessionId, fullContext, 0))
            return
        }
        if (cachedRetry) {
            return
        }
        // Only one flow runs at a time: the request is skipped while the flow is cancelled, in
        // progress or INTERRUPTED, or while a login page still holds pendingToken.
        if (flowState.isCancelled() || flowState.isInProgress() || flowState.phase == LoginFlowGate.Phase.INTERRUPTED || flowState.pendingToken != null) {
            Logger.i(
                "AuthService",
                "skip login request: phase=${flowState.phase} sessionId=${flowState.version}"
            )
            return
        }
        val needLogin = AccountManager.getState() == AccountManager.AccountState.ANONYMOUS
        var serverEnvChanged = false

        val coCreationPrefs = AppPreferences.getTutorialPrefs(fullContext)
        val lastLoginEnv = coCreationPrefs.getString("login_server_env", "") ?: ""
        // A stored env that differs from BuildInfo.env forces an SDK logout and a new login, even
        // for a logged-in account. An empty stored env skips this check, and this block is the
        // only place here that writes the env.
        if (lastLoginEnv.isNotEmpty() && lastLoginEnv != BuildInfo.env) {
            Logger.w("AuthService", "server env changed ($lastLoginEnv -> ${BuildInfo.env}), logout SDK and re-login")
            Login.logout(null)
            AppPreferences.setLoginServerEnv(fullContext, BuildInfo.env)
            serverEnvChanged = true
        }

        val shouldStartFlow = needLogin || serverEnvChanged
        if (!shouldStartFlow) {
            return
        }
        val previousPhase = flowState.phase
        var flowStarted = false
        // FAILED also blocks a new start. On success, version goes up, for example from 3 to 4,
        // and session 4 waits in WAITING_SDK.
        if (!flowState.isCancelled() && !flowState.isInProgress() && flowState.pendingToken == null) {
            val currentPhase = flowState.phase
            if (currentPhase != LoginFlowGate.Phase.INTERRUPTED && currentPhase != LoginFlowGate.Phase.FAILED) {
                flowState.version += 1
                flowState.phase = LoginFlowGate.Phase.WAITING_SDK
                flowStarted = true
            }
        }
        if (!flowStarted) {
            return
        }
        sessionStartMs = SystemClock.elapsedRealtime()
        logFlowTransition(previousPhase, "request_login")
        val sessionId = flowState.version
        // Any earlier timeout is dropped first, so only the new session's timeout is pending. The
        // LoginTimeoutTask with mode 1 fires after 15 000 ms unless cancelTimeout removes it.
        cancelTimeout()
        timeoutTask = LoginTimeoutTask(sessionId, fullContext, 1)
        mainHandler.postDelayed(timeoutTask!!, 15000L)

        // SDK 未初始化时等待初始化广播后再发起登录
        if (LoginController.getInstance().isLoginSDKInited) {
            startSdkLogin(sessionId, fullContext, serverEnvChanged)
        } else {
            val pending = TimeoutReceiver(sessionId, fullContext, serverEnvChanged)
            initReceiver = pending
            val intentFilter = IntentFilter("com.ali.user.sdk.biz.inited.action")
            LocalBroadcastManager.getInstance(fullContext).registerReceiver(pending, intentFilter)
            // Checked again after registering, because an init that finished between the first
            // check and the registration would send no broadcast to this receiver. A second start
            // for the same session is ignored, since startSdkLogin requires phase WAITING_SDK.
            if (LoginController.getInstance().isLoginSDKInited) {
                unregisterInitReceiver(fullContext)
                startSdkLogin(sessionId, fullContext, serverEnvChanged)
            }
        }
    }

    @JvmStatic
    fun showLoginError(context: Context) {
        // No error toast is shown for a cancelled flow, or when no activity is in the foreground.
        if (flowState.isCancelled()) return
        if (AppSupportUtils.currentActivity() != null) {
            ToastUtils.show(context, R.string.login_failed, null, ToastUtils.Style.ERROR)
        }
    }

    @JvmStatic
    fun cancelTimeout() {
        // Removing the posted timeout and nulling the field means repeated calls do nothing more.
        timeoutTask?.let { mainHandler.removeCallbacks(it) }
        timeoutTask = null
    }

    /**
     * 用户在登录页点取消：释放 Main 门禁、注销接收器与超时，再执行 SDK 取消动作。
     */
    @JvmStatic
    fun cancelLogin(context: Context, action: ActionCallback) {
        // The gate and receivers are released before the SDK action runs, so an exception from it
        // cannot leave them held. notifyLoginCancelled runs in finally even then. Only
        // RuntimeException is caught and logged.
        mainActivityRef = null
        suppressed = false
        unregisterInitReceiver(context)
        unregisterLoginReceiver(context)
        cancelTimeout()
        try {
            action()
        } catch (error: RuntimeException) {
            Logger.e("AuthService", "SDK cancel failed: sessionId=${flowState.version} errorType=${error.javaClass.simpleName}")
        } finally {
            AppSupportUtils.notifyLoginCancelled()
        }
    }

    // ── 内部辅助 ─────────────────────────────────────────────────────────

    @JvmStatic
    fun logFlowTransition(previous: LoginFlowGate.Phase, reason: String) {
        // Also copies the version into latestSessionId, which requestLogin reads off the main
        // thread. Session age is now minus sessionStartMs, for example 12 500 − 10 000 = 2 500 ms.
        latestSessionId = flowState.version
        val sdkLatency = if (sessionStartMs != 0L) SystemClock.elapsedRealtime() - sessionStartMs else 0L
        Logger.i(
            "AuthService",
            "login flow: from=$previous to=${flowState.phase} reason=$reason sessionId=${flowState.version} instanceId=${flowState.pendingToken} sessionAgeMs=$sdkLatency"
        )
    }

    @JvmStatic
    fun startSdkLogin(sessionId: Long, context: Context, hasCache: Boolean) {
        // hasCache carries serverEnvChanged from requestLogin. After an env change the SDK was
        // logged out, so the logged-in shortcut below is skipped.
        if (!flowState.matchesVersion(sessionId) || cachedRetry) return
        // A non-anonymous account needs no login page. The flow becomes COMPLETED unless it is
        // cancelled or already FAILED, COMPLETED or IDLE, and the timeout is dropped.
        if (!hasCache && AccountManager.getState() != AccountManager.AccountState.ANONYMOUS) {
            val previousPhase = flowState.phase
            if (!flowState.isCancelled()) {
                val currentPhase = flowState.phase
                if (currentPhase != LoginFlowGate.Phase.FAILED &&
                    currentPhase != LoginFlowGate.Phase.COMPLETED &&
                    currentPhase != LoginFlowGate.Phase.IDLE
                ) {
                    flowState.phase = LoginFlowGate.Phase.COMPLETED
                }
            }
            logFlowTransition(previousPhase, "account_already_ready")
            cancelTimeout()
            return
        }
        val previousPhase = flowState.phase
        // Only a session still in WAITING_SDK moves to STARTING, so repeated calls for one session
        // do nothing.
        if (flowState.version != sessionId || previousPhase != LoginFlowGate.Phase.WAITING_SDK) return
        flowState.phase = LoginFlowGate.Phase.STARTING
        logFlowTransition(previousPhase, "sdk_launch")

        if (!receiverRegistered) {
            LoginBroadcastHelper.registerLoginReceiver(context, loginReceiver)
            receiverRegistered = true
        }
        // Turns off help, register and the toolbar, and sets the app's own login activity and
        // fragments, before the SDK login page opens.
        val builder = LoginAppearanceDefaults()
        builder.setNeedHelp(false)
        builder.setNeedRegister(false)
        builder.setNeedLoginToolbar(false)
        builder.setFullyCustomizeMobileLoginFragment(CustomMobileLoginFragment::class.java)
        builder.setFullyCustomizedOneKeyLoginFragment(CustomOneKeyLoginFragment::class.java)
        builder.setUserLoginActivity(CustomLoginActivity::class.java)
        AliUserLogin.setLoginAppreanceExtions(builder)

        val params = Bundle().apply {
            putString("pageLoginType", "pageOnekeyLogin")
        }
        try {
            Login.login(true, params)
        } catch (error: RuntimeException) {
            val failedPhase = flowState.phase
            // Cleanup runs only if failIfPending accepts this session id. The log line and
            // showLoginError run either way, and the toast is still muted for a cancelled flow.
            if (flowState.failIfPending(sessionId)) {
                logFlowTransition(failedPhase, "sdk_launch_exception")
                cancelTimeout()
                unregisterLoginReceiver(context)
            }
            Logger.e("AuthService", "login launch failed: sessionId=$sessionId errorType=${error.javaClass.simpleName}")
            showLoginError(context)
        }
    }

    @JvmStatic
    fun unregisterLoginReceiver(context: Context) {
        if (!receiverRegistered) return
        LoginBroadcastHelper.unregisterLoginReceiver(context, loginReceiver)
        receiverRegistered = false
    }

    @JvmStatic
    fun unregisterInitReceiver(context: Context) {
        initReceiver?.let { LocalBroadcastManager.getInstance(context).unregisterReceiver(it) }
        initReceiver = null
    }

    // ── 运行时可变字段区 ──
    @JvmField var timeoutTask: LoginTimeoutTask? = null
    /**
     * Kept so unregisterInitReceiver can remove the init-broadcast receiver.
     */
    @JvmField var initReceiver: TimeoutReceiver? = null

    /**
     * Written only through logFlowTransition, and volatile so that the off-main path of
     * requestLogin reads the latest version.
     */
    @JvmStatic
    @Volatile
    var latestSessionId: Long = 0
        private set
}
