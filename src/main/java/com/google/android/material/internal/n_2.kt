package com.google.android.material.internal

import android.view.View
import androidx.core.view.ViewCompat

class n_2(@JvmField val a: Int) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) {
        when (a) {
            0 -> {
                // Mode 0 runs once: the listener removes itself before calling G_2.c, so later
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
        when (a) {
            0 -> {
            }
            else -> {
            }
        }
    }
}
