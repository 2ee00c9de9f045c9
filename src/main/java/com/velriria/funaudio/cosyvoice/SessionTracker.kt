/*
 * A process-wide singleton that connects Completion listeners and identity operations to one
 * IdentityTracker, which posts its work to the main thread. The listener map is guarded by its own
 * monitor and the tracker's state by core.lock, and the code never holds both at once. Restores
 * and logouts run in pairs, where begin stores a task under a fresh id and the matching session
 * call finishes it only if that id is still the stored one.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Handler
import android.os.Looper
import app.bridge.core.NativeRouteAction
import callbacks.Completion
import java.util.concurrent.atomic.AtomicLong

object SessionTracker {
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each listener gets exactly one holder, and adding the same listener again reuses that
     * holder.
     */
    val listeners = LinkedHashMap<Completion, ListenerHolder>()
    val core = IdentityTracker(AccountIdentityTracker(), mainHandler::post, NativeRouteAction(2))

    fun addListener(listener: Completion) {
        val holder = synchronized(listeners) {
            listeners.getOrPut(listener) { ListenerHolder(listener::apply) }
        }
        synchronized(core.lock) {
            core.tasks.getOrPut(holder.callback) { ChangeListenerHolder(holder.callback) }
        }
        core.start()
        // If the listener was removed or replaced while the tracker started, the registration just
        // made is undone so that core.tasks keeps no orphaned callback.
        if (synchronized(listeners) { listeners[listener] !== holder }) {
            synchronized(core.lock) {
                core.tasks.remove(holder.callback)
            }
        }
    }

    fun removeListener(listener: Completion) {
        val holder = synchronized(listeners) { listeners.remove(listener) } ?: return
        holder.active = false
        synchronized(core.lock) {
            core.tasks.remove(holder.callback)
        }
    }

    /**
     * This starts the tracker, signals readiness for the current generation and then reads
     * lastIdentity under the lock.
     */
    fun currentUid(): String {
        core.start()
        val generation = synchronized(core.lock) { core.taskGeneration }
        core.onIdentityReady(generation)
        return synchronized(core.lock) { core.lastIdentity }
    }

    /**
     * One counter serves both kinds of task, so ids start at 1 and are never reused between
     * restores and logouts.
     */
    private val taskIds = AtomicLong()

    /** The voice core is up: the identity can now be read from the account state. */
    fun notifyCoreReady() {
        core.onIdentityReady(synchronized(core.lock) { core.taskGeneration })
    }

    /** Opens a restore that [restoreSession] closes; returns its id. */
    fun beginRestore(): Long {
        val task = IdentityTask(taskIds.incrementAndGet(), core.clock())
        // A newer restore replaces the stored one, so the older id can no longer finish.
        synchronized(core.lock) { core.currentTask = task }
        return task.id
    }

    /** Opens a logout that [logoutSession] closes; returns its id. */
    fun beginLogout(): Long {
        val task = IdentityTask(taskIds.incrementAndGet(), core.clock())
        synchronized(core.lock) { core.pendingTask = task }
        return task.id
    }

    fun restoreSession(generation: Long) {
        val pending = synchronized(core.lock) {
            // A stale or repeated id is a no-op; clearing the task under the lock lets only one
            // caller finish it, and finishTask runs outside the lock.
            core.currentTask?.takeIf { it.id == generation }?.also { core.currentTask = null }
        }
        pending?.let { core.finishTask(it, "restore", "restoring") }
    }

    fun logoutSession(generation: Long) {
        val pending = synchronized(core.lock) {
            core.pendingTask?.takeIf { it.id == generation }?.also { core.pendingTask = null }
        }
        pending?.let { core.finishTask(it, "logout", "logging_out") }
    }

}
