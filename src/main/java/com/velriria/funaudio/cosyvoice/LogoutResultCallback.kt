/*
 * Handles the outcome of one logout started by AccountLogoutCoordinator, and acts only on the
 * first result it is given. It ends the identity session and parses the result JSON. The logout
 * counts as locally cleared only when both the reported flag and the coordinator's own store run
 * succeeded. Either way it releases the coordinator's in-progress flag, dispatches a login check
 * with false and reports to resultSink. On failure it also shows an error toast.
 */
package com.velriria.funaudio.cosyvoice

import android.content.Context
import android.os.SystemClock
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFunction
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref

class LogoutResultCallback(
    private val completed: AtomicBoolean,
    private val identityTaskId: Long,
    private val localClearedRef: Ref.BooleanRef,
    private val taskId: Long,
    private val context: Context,
    private val startMs: Long,
    private val resultSink: FragmentFunction,
) : AccountManager.LogoutCallback {
    override fun onResult(
        rc: Int,
        resultJson: String?,
    ) {
        // Any later result for the same logout is dropped, so the sink is invoked at most once.
        if (!completed.compareAndSet(false, true)) {
            return
        }
        SessionTracker.logoutSession(identityTaskId)
        val result = VoiceStateController.parseLogoutResult(resultJson)
        // For example, a reported true with a failed store run gives false and takes the failure
        // path.
        val localCleared = result.localCleared && localClearedRef.element
        val logger = Logger
        logger.i(
            AccountLogoutCoordinator.TAG,
            "taskId=$taskId rc=$rc localCleared=${result.localCleared} serverStatus=${result.serverStatus}",
        )
        // A server status other than success or skipped is only logged and does not fail the
        // logout.
        if (result.serverStatus != "success" && result.serverStatus != "skipped") {
            logger.w(
                AccountLogoutCoordinator.TAG,
                "server logout unconfirmed taskId=$taskId serverStatus=${result.serverStatus}",
            )
        }
        if (!localCleared) {
            val age = SystemClock.elapsedRealtime() - startMs
            logger.e(
                AccountLogoutCoordinator.TAG,
                "from=transition to=idle reason=local_failure taskId=$taskId " +
                    "taskAgeMs=$age",
            )
            // Released before the sink is told, so a retry it starts is accepted.
            AccountLogoutCoordinator.logoutInProgress.set(false)
            LoginCoordinator.instance.dispatchLoginCheck(false)
            ToastUtils.showLong(
                context,
                context.getString(R.string.logout_failed_retry_later),
                ToastUtils.Style.ERROR,
            )
            resultSink.invoke(false)
            return
        }
        // Reached only when both local checks passed.
        val age = SystemClock.elapsedRealtime() - startMs
        logger.i(
            AccountLogoutCoordinator.TAG,
            "from=logging_out to=idle reason=local_cleared taskId=$taskId taskAgeMs=$age",
        )
        AccountLogoutCoordinator.logoutInProgress.set(false)
        LoginCoordinator.instance.dispatchLoginCheck(false)
        resultSink.invoke(true)
    }
}
