/*
 * Returns an untyped value; callers cast it to what they need.
 */
package com.velriria.funaudio.cosyvoice

/** Asked by the voice panel's retry for the editor's state, or whether it may deliver. */
fun interface TaskObserver {
    fun invoke(): Any?
}
