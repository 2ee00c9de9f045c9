/*
 * Resolves one account identity string per start cycle. start registers a change listener with
 * sourceTracker and then calls onIdentityReady, which reads AccountManager and caches the text in
 * lastIdentity. All mutable state is read and written under lock. taskGeneration serves as a
 * ticket, so failures and late reads from an older cycle are ignored. onSourceFailed rolls the
 * current cycle back and unsubscribes its listener, which lets start run again. identityText maps
 * each snapshot state to the text to keep and falls back to the cached identity.
 */
package com.velriria.funaudio.cosyvoice

import android.os.SystemClock
import identitylog.IdentityLogger
import kotlin.jvm.internal.Ref

/**
 * 身份标签追踪，提供帐号标识并输出日志。
 */
class IdentityTracker(
    val sourceTracker: AccountIdentityTracker,
    val idleScheduler: (Runnable) -> Any?,
    val logger: IdentityLogger
) {
    /**
     * While true, a second start returns at once; only onSourceFailed for the current cycle clears
     * it.
     */
    var started = false
    var activeTask: ChangeListener? = null
    /**
     * Incremented by every successful start and by a failure of the current cycle; a taskId equal
     * to it marks the live cycle.
     */
    var taskGeneration = 0L
    var identityVersion = 0L
    /**
     * Once true, onIdentityReady stops early and TIMEOUT snapshots keep lastIdentity.
     */
    var resolved = false
    var lastTaskId = 0L
    var lastTaskAt = 0L
    var currentTask: IdentityTask? = null
    var pendingTask: IdentityTask? = null
    val clock: () -> Long = { SystemClock.elapsedRealtime() }
    val lock = Any()
    val tasks = LinkedHashMap<Any, Any>()
    var lastIdentity = ""

    /** 注册帐号监听，成功后回调 [onIdentityReady] */
    fun start() {
        // The holder lets the generation chosen inside the lock be read after the lock is
        // released.
        val generation = Ref.LongRef()
        val listener = synchronized(lock) {
            if (started) return
            started = true
            generation.element = ++taskGeneration
            ChangeListener(1, this, generation).also {
                activeTask = it
            }
        }
        // The listener is added outside the lock, so a failure must go back through onSourceFailed
        // to undo the flags set above.
        try {
            sourceTracker.addListener(listener)
        } catch (e: Exception) {
            onSourceFailed(listener, generation.element, e)
            return
        } catch (e: LinkageError) {
            onSourceFailed(listener, generation.element, e)
            return
        }
        // The identity is read straight after subscribing instead of waiting for the first change.
        onIdentityReady(generation.element)
    }

    fun onSourceFailed(
        listener: ChangeListener,
        taskId: Long,
        error: Throwable
    ) {
        synchronized(lock) {
            // A failure from an older cycle leaves the newer cycle's flags alone. The increment
            // also makes any onIdentityReady still running with this taskId stop at its recheck.
            if (taskGeneration == taskId) {
                started = false
                activeTask = null
                taskGeneration += 1
            }
        }
        logger.log(
            AccountIdentityState.Level.ERROR,
            "identity source failed taskId=$taskId error=${error.javaClass.simpleName}"
        )
        // Unsubscribe errors are only logged, so a failure path never throws back to its caller.
        try {
            sourceTracker.removeListener(listener)
        } catch (e: Exception) {
            logger.log(
                AccountIdentityState.Level.ERROR,
                "identity unsubscribe failed taskId=$taskId error=${e.javaClass.simpleName}"
            )
        } catch (_: LinkageError) {
            logger.log(
                AccountIdentityState.Level.ERROR,
                "identity unsubscribe bridge unavailable taskId=$taskId"
            )
        }
    }

    fun onIdentityReady(taskId: Long) {
        val task: ChangeListener
        val generation: Long
        synchronized(lock) {
            if (taskGeneration != taskId || !started || resolved) return
            task = activeTask ?: return
            // identityVersion is captured so the result can be discarded if it moved while the
            // lock was released.
            generation = identityVersion
        }
        try {
            if (AccountManager.isCoreReady()) {
                val state = AccountManager.getState()
                val snapshot = AccountIdentityTracker.toIdentity(
                    state,
                    if (state == AccountManager.AccountState.ANONYMOUS) null else AccountManager.getUserInfo()
                )
                // The lock is taken again because the cycle may have failed or resolved during the
                // unlocked read.
                synchronized(lock) {
                    if (taskGeneration != taskId || resolved || identityVersion != generation) return
                    lastIdentity = identityText(snapshot)
                    resolved = true
                }
            }
        } catch (e: Exception) {
            onSourceFailed(task, taskId, e)
        } catch (e: LinkageError) {
            onSourceFailed(task, taskId, e)
        }
    }

    /** 记录任务结束的日志 */
    fun finishTask(task: IdentityTask, reason: String, fromPhase: String) {
        // taskAgeMs uses the elapsedRealtime clock, so it is unaffected by wall-clock changes.
        logger.log(
            AccountIdentityState.Level.INFO,
            "$reason identity: from=$fromPhase to=idle reason=finished taskId=${task.id} " +
                "taskAgeMs=${(clock() - task.bornAt)}"
        )
    }

    fun identityText(snapshot: AccountSnapshot): String {
        // For example, SIGNED_IN with a null userId and lastIdentity "u1" yields "u1", while
        // LOADING always yields an empty string.
        return when (snapshot.state) {
            AccountIdentityState.State.LOADING -> ""
            AccountIdentityState.State.SIGNED_IN, AccountIdentityState.State.ANONYMOUS,
            AccountIdentityState.State.AUTHENTICATED, AccountIdentityState.State.REFRESHING,
            AccountIdentityState.State.CLAIMING ->
                snapshot.userId?.takeIf { it.isNotEmpty() } ?: lastIdentity
            AccountIdentityState.State.TIMEOUT -> if (resolved) lastIdentity else snapshot.userId ?: ""
        }
    }
}
