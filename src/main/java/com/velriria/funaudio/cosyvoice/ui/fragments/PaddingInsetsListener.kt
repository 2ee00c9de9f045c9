/*
 * Keeps a view's padding in line with its window insets. Mode 0 forces all four sides to zero. Any
 * other mode sets only the top padding from the insets and keeps the other sides at zero. The
 * insets are returned unchanged, so this listener does not consume them.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import android.view.WindowInsets
import androidx.core.view.WindowInsetsCompat

class PaddingInsetsListener(val mode: Int) : View.OnApplyWindowInsetsListener {

    override fun onApplyWindowInsets(
        view: View,
        windowInsets: WindowInsets
    ): WindowInsets {
        when (mode) {
            0 -> {
                // setPadding runs only when some side is not already zero, so repeated inset
                // passes change nothing.
                if (view.paddingLeft != 0 ||
                    view.paddingTop != 0 ||
                    view.paddingRight != 0 ||
                    view.paddingBottom != 0
                ) {
                    view.setPadding(0, 0, 0, 0)
                }
            }
            else -> {
                // Top padding follows the top inset of inset type 1
                val top = WindowInsetsCompat.toWindowInsetsCompat(windowInsets, view).getInsets(1).top
                // setPadding runs only when the top differs from the inset or another side is
                // non-zero.
                if (view.paddingTop != top ||
                    view.paddingLeft != 0 ||
                    view.paddingRight != 0 ||
                    view.paddingBottom != 0
                ) {
                    // For example, a top inset of 63 gives a padding of (0, 63, 0, 0).
                    view.setPadding(0, top, 0, 0)
                }
            }
        }
        return windowInsets
    }
}
