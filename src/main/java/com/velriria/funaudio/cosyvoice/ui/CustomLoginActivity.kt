/*
 * Extends UserLoginActivity so that each login screen joins one shared login flow tracked in
 * LoginCoordinator. Every instance takes a new id from a shared counter. onCreate claims the
 * gate's pendingToken only when no flow is held, cancelled, completed or failed and no cached
 * retry is set; any other instance finishes right after super.onCreate. When the owning instance
 * cancels, doFinishThing marks the gate CANCELLED and asks the coordinator to cancel, handing it
 * finishSdkCancellation so that the parent's finish runs later. onDestroy always reports the
 * instance id back to the coordinator.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.view.WindowManager
import com.ali.user.mobile.login.ui.UserLoginActivity
import com.taobao.login4android.broadcast.LoginBroadcastHelper
import com.velriria.funaudio.cosyvoice.LocaleManager
import com.velriria.funaudio.cosyvoice.LoginCoordinator
import com.velriria.funaudio.cosyvoice.LoginFlowGate
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.BackPressCallback
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.lang.ref.WeakReference

class CustomLoginActivity : UserLoginActivity() {
    /**
     * Stays 0 until onCreate assigns the counter value. Rejected instances get an id too.
     */
    var instanceId: Long = 0

    /**
     * Calls the parent's back handling directly and logs the instance and task ids.
     */
    fun dispatchSdkBack() {
        Logger.i(
            "CustomLoginActivity", "dispatch SDK back: instanceId="
                    + instanceId + " taskId=" + taskId
        )
        super.onBackPressed()
    }

    /**
     * Runs the parent's doFinishThing and skips this class's override, so finishing after a
     * cancellation does not go through the gate logic again.
     */
    fun finishSdkCancellation() {
        super.doFinishThing()
    }

    /**
     * Applies the chosen locale before the base context is attached, so the resources loaded later
     * use it.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.applyLocale(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The counter and gate are shared without locks; this main-thread check is their only
        // guard.
        check(Looper.myLooper() == Looper.getMainLooper())
        val newInstanceId = LoginCoordinator.instanceCounter + 1L
        LoginCoordinator.instanceCounter = newInstanceId
        val gate = LoginCoordinator.flowState
        val previousPhase = gate.phase
        // A second instance is rejected while an earlier one still holds pendingToken. Rejection
        // also happens if cachedRetry is set or the flow has already ended.
        if (!LoginCoordinator.cachedRetry && !gate.isCancelled()
            && gate.phase != LoginFlowGate.Phase.COMPLETED
            && gate.phase != LoginFlowGate.Phase.FAILED && gate.pendingToken == null
        ) {
            gate.pendingToken = newInstanceId
            gate.phase = LoginFlowGate.Phase.SHOWING
            // Zero means unset, so the start time is kept from the first accepted instance. The
            // cancel log's sessionAgeMs is measured from that point.
            if (LoginCoordinator.sessionStartMs == 0L) {
                LoginCoordinator.sessionStartMs = SystemClock.elapsedRealtime()
            }
            // A weak reference, so the coordinator does not keep this activity alive after it is
            // destroyed.
            LoginCoordinator.loginActivityRef = WeakReference(this)
            LoginCoordinator.cancelTimeout()
            val appContext: Context = applicationContext
            // Registers the receiver on the application context only once; receiverRegistered
            // stops repeated registration by later instances.
            if (!LoginCoordinator.receiverRegistered) {
                LoginBroadcastHelper.registerLoginReceiver(appContext, LoginCoordinator.loginReceiver)
                LoginCoordinator.receiverRegistered = true
            }
            LoginCoordinator.logFlowTransition(previousPhase, "activity_created")
        } else {
            Logger.w(
                "AuthService", "reject login instance: instanceId=" + newInstanceId
                        + " phase=" + gate.phase + " taskId=" + taskId
            )
        }
        // Assigned even for rejected instances, so the token check below and onDestroy compare
        // against the right id.
        instanceId = newInstanceId
        EdgeToEdgeHelper.apply(this, EdgeToEdge.Mode.IMMERSIVE)
        // super.onCreate must run even for an instance that is about to finish, because Android
        // requires it.
        super.onCreate(savedInstanceState)
        val activeInstanceId = gate.pendingToken
        // Finishes rejected instances and also any instance whose token was replaced or whose flow
        // was cancelled during super.onCreate.
        if (activeInstanceId == null || activeInstanceId != instanceId || gate.isCancelled()) {
            finish()
            return
        }
        Logger.i(
            "CustomLoginActivity", "onCreate: instanceId=" + instanceId
                    + " taskId=" + taskId
        )
        onBackPressedDispatcher.addCallback(this, BackPressCallback(3, this))

        // 显式清除 FLAG_SECURE
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // The same background color is set on the window, the content root and its first child;
        // the safe calls skip whichever view is absent.
        val backgroundColor = getColor(R.color.login_background_color)
        val rootContent = findViewById<ViewGroup>(android.R.id.content)
        window.decorView.setBackgroundColor(backgroundColor)
        rootContent?.setBackgroundColor(backgroundColor)
        rootContent?.getChildAt(0)?.setBackgroundColor(backgroundColor)
    }

    /**
     * Only the instance that owns a live, uncancelled, uncompleted flow cancels. In every other
     * case the call does nothing, and this method itself does not finish the activity.
     */
    override fun doFinishThing() {
        if (isFinishing || isDestroyed) {
            return
        }
        val currentInstanceId = instanceId
        val onCancelled = ::finishSdkCancellation
        check(Looper.myLooper() == Looper.getMainLooper())
        val gate = LoginCoordinator.flowState
        val previousPhase = gate.phase
        val activeInstanceId = gate.pendingToken
        if (activeInstanceId != null && activeInstanceId == currentInstanceId && !gate.isCancelled()
            && gate.phase != LoginFlowGate.Phase.COMPLETED
        ) {
            // The version is bumped together with the move to CANCELLED, before the transition is
            // logged and the coordinator is called.
            gate.version += 1L
            gate.phase = LoginFlowGate.Phase.CANCELLED
            LoginCoordinator.logFlowTransition(previousPhase, "user_cancel")
            Logger.i(
                "AuthService", "cancel login: taskId=" + taskId + " sessionAgeMs="
                        + (SystemClock.elapsedRealtime() - LoginCoordinator.sessionStartMs)
            )
            val appContext: Context = applicationContext
            LoginCoordinator.cancelLogin(appContext, onCancelled)
        }
    }

    /**
     * Finishes through the parent and bypasses the gate logic, but does nothing if the activity is
     * already finishing or destroyed.
     */
    fun finishIfActive() {
        if (isFinishing || isDestroyed) {
            return
        }
        super.doFinishThing()
    }

    /**
     * The finally block makes sure the coordinator hears of the destruction even if
     * super.onDestroy throws.
     */
    override fun onDestroy() {
        try {
            super.onDestroy()
        } finally {
            LoginCoordinator.onLoginActivityDestroyed(this, instanceId)
        }
    }
}
