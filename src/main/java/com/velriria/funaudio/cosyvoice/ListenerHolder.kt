/*
 * Pairs a listener with its kind 0 ChangeListener, gated by active.
 */
package com.velriria.funaudio.cosyvoice

class ListenerHolder(listener: (Any?) -> Any?) {
    @Volatile
    var active = true
    val callback: ChangeListener = ChangeListener(0, this, listener)
}
