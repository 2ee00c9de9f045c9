/*
 * Asks for the window insets to be dispatched again when a view is attached to a window. Mode 0
 * does this on the first attach only, and any other mode does it on every attach. Detaching does
 * nothing in either mode.
 */
package com.google.android.material.internal

import android.view.View
import androidx.core.view.ViewCompat

class InsetsRequestAttachListener(@JvmField val mode: Int) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        when (mode) {
            0 -> {
                // Mode 0 runs once: the listener removes itself before requesting insets, so later
                // attaches do nothing. Other modes run on every attach.
                v.removeOnAttachStateChangeListener(this)
                ViewCompat.requestApplyInsets(v)
            }
            else -> {
                ViewCompat.requestApplyInsets(v)
            }
        }
    }

    override fun onViewDetachedFromWindow(v: View) {
        when (mode) {
            0 -> {
            }
            else -> {
            }
        }
    }
}
