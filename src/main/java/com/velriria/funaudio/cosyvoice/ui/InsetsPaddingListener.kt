/*
 * An insets callback that pads a view by fixed base values plus the system-bar insets on all four
 * sides. It always starts from the stored bases, so the padding does not grow when insets arrive
 * again.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import androidx.core.view.WindowInsetsCompat
import callbacks.BiCallback

/** Pads a view by the system bars on every side, on top of its own padding. */
class InsetsPaddingListener(
    private val left: Int,
    private val top: Int,
    private val right: Int,
    private val bottom: Int,
    private val kind: Int,
) : BiCallback {
    override fun invoke(view: Any?, insets: Any?): Any? {
        val bars = (insets as WindowInsetsCompat).getInsets(WindowInsetsCompat.Type.systemBars())
        (view as View).setPadding(left + bars.left, top + bars.top, right + bars.right, bottom + bars.bottom)
        return Unit
    }
}
