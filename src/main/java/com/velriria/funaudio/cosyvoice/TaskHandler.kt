/*
 * A single-method interface, so a Kotlin lambda can implement it.
 */
package com.velriria.funaudio.cosyvoice

/** A step the voice panel's retry runs when its result comes back. */
fun interface TaskHandler {
    fun call()
}
