/*
 * An insets callback that sets a view's padding from fixed base values plus the system-bar insets.
 * Every dispatch starts again from the stored bases and not from the view's current padding, so
 * repeated insets never stack.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import androidx.core.view.WindowInsetsCompat
import callbacks.BiCallback

/**
 * Pads a view by the system bars on top of its own padding. The bottom takes the navigation bar
 * when [navigationPadding] is set, and the keyboard height when [imeSupport] is set and it is
 * taller.
 */
class InsetsMarginPadding(
    private val navigationPadding: Boolean,
    private val imeSupport: Boolean,
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
) : BiCallback {
    override fun invoke(view: Any?, insets: Any?): Any? {
        val v = view as View
        val compat = insets as WindowInsetsCompat
        val bars = compat.getInsets(WindowInsetsCompat.Type.systemBars())
        val nav = if (navigationPadding) bars.bottom else 0
        val ime = if (imeSupport) compat.getInsets(WindowInsetsCompat.Type.ime()).bottom else 0
        // maxOf keeps the keyboard and the navigation bar from adding up: with nav 48 and ime 300
        // the bottom padding is bottom plus 300, not plus 348.
        v.setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + maxOf(nav, ime))
        return Unit
    }
}
