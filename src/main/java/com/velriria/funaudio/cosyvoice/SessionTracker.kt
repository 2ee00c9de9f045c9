package com.velriria.funaudio.cosyvoice

import android.os.Handler
import android.os.Looper
import app.bridge.core.NativeRouteAction
import callbacks.Completion

/**
 * Listener state is guarded by its own lock, and core state by core.lock. The two are never held
 * together.
 */
object SessionTracker {
    val mainHandler = Handler(Looper.getMainLooper())
    val listeners = LinkedHashMap<Completion, ListenerHolder>()
    val core = IdentityTracker(AccountIdentityTracker(), mainHandler::post, NativeRouteAction(2))

    fun addListener(listener: Completion) {
        val holder = synchronized(listeners) {
            listeners.getOrPut(listener) { ListenerHolder(listener) }
        }
        synchronized(core.lock) {
            // A cache entry is registered before core.start() so the running core can see the
            // callback.
            core.cache.getOrPut(holder.callback) { ServiceHolder2(holder.callback) }
        }
        core.start()
        // If the listener's holder was replaced or removed during start, the cache entry just
        // added is withdrawn again.
        if (synchronized(listeners) { listeners[listener] !== holder }) {
            synchronized(core.lock) {
                core.cache.remove(holder.callback)
            }
        }
    }

    fun currentUid(): String {
        core.start()
        // The generation is read under the lock so that resolveIdentity works against one
        // consistent snapshot.
        val generation = synchronized(core.lock) { core.taskGeneration }
        core.resolveIdentity(generation)
        return synchronized(core.lock) { core.uid }
    }

    fun restoreSession(generation: Long) {
        val pending = synchronized(core.lock) {
            // A pending restore is taken and cleared only if its generation matches, so a stale
            // call does nothing. It is logged outside the lock.
            core.pendingRestore?.takeIf { it.generation == generation }?.also { core.pendingRestore = null }
        }
        pending?.let { core.logFinished(it, "restore", "restoring") }
    }

    fun logoutSession(generation: Long) {
        val pending = synchronized(core.lock) {
            core.pendingLogout?.takeIf { it.generation == generation }?.also { core.pendingLogout = null }
        }
        pending?.let { core.logFinished(it, "logout", "logging_out") }
    }

}
