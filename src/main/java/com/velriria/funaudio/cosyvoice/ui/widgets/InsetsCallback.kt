/*
 * A fun interface, so callers can pass a lambda for the insets.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets

/** Hears the keyboard's side insets (px) the height adjust sets. */
fun interface InsetsCallback {
    fun onInsetsChanged(left: Int, right: Int)
}
