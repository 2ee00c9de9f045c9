/*
 * An insets callback that sets a view's height, or its bottom margin, to origin plus the
 * navigation bar inset. It records the view in the matching EdgeToEdgeHelper map, and because it
 * always starts from origin, repeated insets never add up.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import android.view.ViewGroup
import androidx.core.view.WindowInsetsCompat
import callbacks.BiCallback

/**
 * Adds the navigation bar height to a view: kind 0 to its fixed height (the view then consumes
 * the system-bar insets), kind 1 to its bottom margin.
 */
class InsetsOffsetListener(private val origin: Int, private val kind: Int) : BiCallback {
    override fun invoke(view: Any?, insets: Any?): Any? {
        val v = view as View
        val nav = (insets as WindowInsetsCompat).getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        // A view that has no layout params yet is left unchanged.
        val params = v.layoutParams ?: return Unit
        if (kind == 0) {
            EdgeToEdgeHelper.heightExtensionViews[v] = true
            // Params are reassigned only when the value changes, which avoids a new layout request
            // on every dispatch; for example, origin 56 and nav 48 give 104.
            if (params.height != origin + nav) {
                params.height = origin + nav
                v.layoutParams = params
            }
        } else {
            EdgeToEdgeHelper.bottomMarginViews[v] = true
            // Kind 1 requires the parent to give margin layout params.
            val margins = params as ViewGroup.MarginLayoutParams
            if (margins.bottomMargin != origin + nav) {
                margins.bottomMargin = origin + nav
                v.layoutParams = margins
            }
        }
        return Unit
    }
}
