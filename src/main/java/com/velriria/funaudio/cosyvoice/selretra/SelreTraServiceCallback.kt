/*
 * Forwards one service's events to SelreTraHolder's listener lists, checking on each event that it
 * is still the current service; the weak reference keeps this callback from holding the service in
 * memory.
 */
package com.velriria.funaudio.cosyvoice.selretra

import java.lang.ref.WeakReference

/**
 * Registered by SelreTraHolder on the session it holds: hands that session's state changes to the
 * holder's listeners (screen-on, floating bar, notification) and its timer ticks to the holder's
 * duration listeners. Events of a session that is no longer held are dropped.
 */
class SelreTraServiceCallback(private val serviceRef: WeakReference<SelreTraService>) : SelreTraListener {
    override fun onStateChanged(state: SelreTraService.RecordingState) {
        if (!SelreTraHolder.isCurrentService(serviceRef.get())) return
        SelreTraHolder.listeners.forEach { it(state) }
    }

    override fun onDurationChanged(totalMs: Long) {
        if (!SelreTraHolder.isCurrentService(serviceRef.get())) return
        // Example: 61999 ms reaches the listeners as 61 seconds.
        SelreTraHolder.pendingEvents.forEach { it(totalMs / 1000) }
    }
}
