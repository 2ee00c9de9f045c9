/*
 * Process-wide fields with no locking, shared by the screens; each new process starts them at zero
 * or false.
 */
package com.velriria.funaudio.cosyvoice.selretra

/** Where the main screen's floating recording bar was last placed, and whether the recording page is in picture-in-picture. */
object FloatingBarState {
    @JvmField var lastX = 0f
    @JvmField var lastY = 0f
    @JvmField var positioned = false
    @JvmField var pipActive = false
}
