/*
 * Runs as a deferred callback that passes one identity change to a captured list of listener
 * holders, and skips delivery when the tracker's current task id no longer matches this event.
 */
package com.velriria.funaudio.cosyvoice

import kotlin.jvm.internal.Ref

/**
 * Hands one identity change to the listeners copied with it, unless a newer change (a higher
 * event id) was recorded since.
 */
class IdentityNotifier(
    private val tracker: IdentityTracker,
    private val change: IdentityChange,
    private val listeners: Ref.ObjectRef<List<Any?>>,
    private val eventId: Ref.LongRef,
    private val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // lastTaskId is read under tracker.lock, and any mismatch with this event's id skips every
        // listener.
        if (synchronized(tracker.lock) { tracker.lastTaskId } != eventId.element) return Unit
        // Each element is cast to ChangeListenerHolder, so any other element throws
        // ClassCastException and the listeners after it are not called.
        for (holder in listeners.element) {
            (holder as ChangeListenerHolder).listener(change)
        }
        return Unit
    }
}
