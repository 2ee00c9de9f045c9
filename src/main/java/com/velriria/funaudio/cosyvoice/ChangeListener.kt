/*
 * Callable that acts according to its kind. Kind 0 forwards an IdentityChange to a wrapped
 * function as an AccountChange while its ListenerHolder is active. Kind 1 handles an
 * AccountSnapshot from the identity source on behalf of an IdentityTracker. Any other kind builds
 * an asset marker line. Kind 1 makes all of its decisions under the tracker's lock, then finishes
 * tasks, logs and notifies outside it, posting the notification to the main thread when called
 * from another thread.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Looper
import java.io.File
import kotlin.jvm.internal.Ref

class ChangeListener(
    kind: Int,
    owner: Any,
    target: Any
) : (Any?) -> Any? {
    private val kind = kind
    private val owner = owner
    private val target = target
    override fun invoke(param: Any?): Any? {
        when (kind) {
            0 -> {
                val b = owner as ListenerHolder
                @Suppress("UNCHECKED_CAST")
                val c = target as (Any?) -> Any?
                val change = param as IdentityChange
                // An inactive holder drops the change; Unit is returned either way.
                if (b.active) {
                    c(
                        AccountChange(
                            previousUserId = change.previousUserId,
                            userId = change.userId,
                            reason = change.reason,
                        )
                    )
                }
                return Unit
            }
            1 -> {
                val b = owner as IdentityTracker
                val c = target as Ref.LongRef
                val q = param as AccountSnapshot
                // a is the generation carried in the target LongRef; if it differs from
                // taskGeneration, or the tracker is not started, the callback is treated as stale.
                val a = c.element
                val listeners = Ref.ObjectRef<List<Any?>>()
                listeners.element = emptyList()
                val generation = Ref.LongRef()
                var currentTaskId: Long? = null
                var change: IdentityChange? = null
                var restoredTask: IdentityTask? = null
                var completedTask: IdentityTask? = null
                synchronized(b.lock) {
                    val currentId = b.taskGeneration
                    if (a != currentId || !b.started) {
                        currentTaskId = currentId
                        return@synchronized
                    }
                    // Before the first resolution, a non-anonymous snapshot without a user id is
                    // ignored and leaves identityVersion untouched.
                    if (!b.resolved && q.state != AccountIdentityState.State.ANONYMOUS &&
                      q.userId.isNullOrEmpty()) {
                        return@synchronized
                    }

                    b.identityVersion += 1
                    // The first accepted snapshot only sets the baseline identity; no change is
                    // reported.
                    if (!b.resolved) {
                        b.lastIdentity = b.identityText(q)
                        b.resolved = true
                        return@synchronized
                    }

                    val userId = b.identityText(q)
                    val previousUserId = b.lastIdentity
                    // Example: if the identity text turns empty while pendingTask is set, the
                    // reason is USER_LOGOUT, and empty with no pending task is SESSION_LOST. A
                    // non-empty identity gives LOGIN, unless a currentTask exists with no pending
                    // one, which gives RESTORE.
                    val reason = when {
                        userId.isEmpty() ->
                            if (b.pendingTask != null) {
                                AccountIdentityState.Reason.USER_LOGOUT
                            } else {
                                AccountIdentityState.Reason.SESSION_LOST
                            }
                        b.currentTask == null || b.pendingTask != null -> AccountIdentityState.Reason.LOGIN
                        else -> AccountIdentityState.Reason.RESTORE
                    }
                    // An authenticated snapshot with a user id takes the current task out so it
                    // can be finished as a restore.
                    if (q.state == AccountIdentityState.State.AUTHENTICATED &&
                      !q.userId.isNullOrEmpty()
                    ) {
                        restoredTask = b.currentTask
                        b.currentTask = null
                    }
                    // The pending task is taken out for finishing on an anonymous snapshot, or on
                    // an authenticated one with a new non-empty identity.
                    if (q.state == AccountIdentityState.State.ANONYMOUS ||
                      (q.state == AccountIdentityState.State.AUTHENTICATED &&
                       userId.isNotEmpty() &&
                       userId != previousUserId)
                    ) {
                        completedTask = b.pendingTask
                        b.pendingTask = null
                    }
                    // Only a real identity change bumps lastTaskId and snapshots the listeners; an
                    // unchanged id yields no notification.
                    if (userId != previousUserId) {
                        b.lastIdentity = userId
                        b.lastTaskId += 1
                        generation.element = b.lastTaskId
                        change = IdentityChange(previousUserId, userId, reason)
                        listeners.element = b.tasks.values.toList()
                    }
                }
                // currentTaskId is set only on the stale path, so this warning marks a dropped
                // callback.
                if (currentTaskId != null) {
                    b.logger.log(
                        AccountIdentityState.Level.WARNING,
                        "drop identity source callback taskId=" + a +
                      " currentTaskId=" + currentTaskId
                    )
                }
                // Tasks are finished after the lock is released, restore before logout.
                restoredTask?.let { b.finishTask(it, "restore", "restoring") }
                completedTask?.let { b.finishTask(it, "logout", "logging_out") }
                change?.let { changed ->
                    val from = if (changed.previousUserId.isEmpty()) "anonymous" else "identified"
                    val to = if (changed.userId.isEmpty()) "anonymous" else "identified"
                    b.logger.log(
                        AccountIdentityState.Level.INFO,
                        "identity: from=" + from +
                      " to=" + to +
                      " reason=" + changed.reason + " taskId=" + generation.element
                    )
                    val notifier = IdentityNotifier(b, changed, listeners, generation, 0)
                    // The notifier always runs on the main thread: directly when already there,
                    // otherwise posted to the main handler.
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        notifier()
                    } else {
                        MainThread.mainHandler.post { notifier() }
                    }
                }
                return Unit
            }
        }
        // Any other kind gives an installed asset's marker line: its name, a tab, then the stamp
        // of its file in the target directory.
        val d = param as AssetInfo
        val a = d.assetName
        val e = target as File
        val file = File(e, a)
        val b = owner as CallbackDispatcher
        return a + "\t" + b.apply(file)
    }
}
