/*
 * Runs one user-started sign-out at a time on the main thread. Calls from other threads are posted
 * to the main looper, and a call made while a logout is running only shows a toast. A real call
 * registers three cache-reset actions and marks the session as logging out. It then hands a
 * LogoutResultCallback to AccountManager.logoutAsync and runs the store's local clearing, putting
 * that outcome in a Ref that the callback reads. The in-progress flag is cleared only by that
 * callback, so it stays set until some result reaches it.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFunction
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref

object AccountLogoutCoordinator {
    internal const val TAG = "AccountLogoutCoordinator"

    private val mainHandler = Handler(Looper.getMainLooper())
    private val taskCounter = AtomicLong(0L)
    /**
     * Public so LogoutResultCallback can release it once the logout has an outcome.
     */
    val logoutInProgress = AtomicBoolean(false)

    fun logout(
        context: Context,
        resultSink: FragmentFunction,
    ) {
        // The checks and state below must run on the main thread, so other threads only post this
        // work and return at once.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(
                TaskRunnable(1, context, resultSink),
            )
            return
        }

        // Only the first caller flips the flag. A second tap during a logout gets a toast and
        // changes nothing.
        if (!logoutInProgress.compareAndSet(false, true)) {
            ToastUtils.showResourceText(context, R.string.logout_in_progress)
            return
        }

        // Gives each accepted logout a rising id for the log lines, starting at 1.
        val taskId = taskCounter.incrementAndGet()
        val startMs = SystemClock.elapsedRealtime()
        Logger.i(TAG, "from=idle to=logging_out reason=user taskId=$taskId")

        // Registered before runAll below, so these three actions take part in this run's local
        // clearing.
        StoreHolder.defaultStore.register(FixedLogoutParticipants.Slot.CLIPBOARD, CacheResetAction(0))
        StoreHolder.defaultStore.register(FixedLogoutParticipants.Slot.DICTATION_STYLE, CacheResetAction(1))
        StoreHolder.defaultStore.register(FixedLogoutParticipants.Slot.REGIONAL_SDK, CacheResetAction(2))

        LoginCoordinator.instance.dispatchLoginCheck(true)
        // The uid is read before beginLogout, so runAll is given the user as it stood before
        // logout began.
        val previousUserId = SessionTracker.currentUid()
        val identityTaskId = SessionTracker.beginLogout()

        // Shared with the callback so that only the first result is handled, even if the error
        // path below and the async side both report one.
        val completed = AtomicBoolean(false)
        // Starts false and gets the store's result only after logoutAsync returns. The callback
        // ANDs it with the reported flag.
        val localClearedRef = Ref.BooleanRef()
        val logoutCallback =
            LogoutResultCallback(
                completed = completed,
                identityTaskId = identityTaskId,
                localClearedRef = localClearedRef,
                taskId = taskId,
                context = context,
                startMs = startMs,
                resultSink = resultSink,
            )

        // A thrown Exception, or a LinkageError such as a missing native library, counts as a
        // failed dispatch.
        val bridgeFailed =
            try {
                AccountManager.logoutAsync(logoutCallback)
                false
            } catch (_: Exception) {
                Logger.e(TAG, "logout dispatch failed taskId=$taskId")
                true
            } catch (_: LinkageError) {
                Logger.e(TAG, "logout native bridge unavailable taskId=$taskId")
                true
            }

        // Local clearing runs whether or not the dispatch worked.
        localClearedRef.element = StoreHolder.defaultStore.runAll(context, previousUserId, taskId)

        // With no async result to wait for, the session is ended here and the callback gets rc -4
        // with JSON that marks local clearing false and the server step skipped.
        if (bridgeFailed) {
            SessionTracker.logoutSession(identityTaskId)
            logoutCallback.onResult(
                -4,
                "{\"localCleared\":false,\"serverStatus\":\"skipped\"}",
            )
        }
    }
}
