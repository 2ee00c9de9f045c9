/*
 * Turns each insets callback into a call of the wrapped listener with the keyboard's bottom inset
 * in pixels and its visibility flag, and returns whatever that listener returns.
 */
package com.velriria.funaudio.cosyvoice.ui

import androidx.core.view.WindowInsetsCompat
import callbacks.BiCallback

/**
 * Turns window insets into what a layout listener reports (kind 3): the keyboard height and
 * whether the keyboard is shown.
 */
class InsetsListenerAdapter(private val kind: Int, private val listener: BiCallback) : BiCallback {
    override fun invoke(view: Any?, insets: Any?): Any? {
        val compat = insets as WindowInsetsCompat
        val imeHeight = compat.getInsets(WindowInsetsCompat.Type.ime()).bottom
        return listener(imeHeight, compat.isVisible(WindowInsetsCompat.Type.ime()))
    }
}
