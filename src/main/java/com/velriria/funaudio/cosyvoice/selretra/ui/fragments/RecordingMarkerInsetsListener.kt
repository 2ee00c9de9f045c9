package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.view.View
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.widget.NestedScrollView

/**
 * The marker sheet's two layout listeners: on the root it keeps the keyboard's (or else the
 * navigation bar's) height as the sheet's bottom inset, by which the marker list shrinks; on the
 * list it shows or hides the scroll-to-top button as the list scrolls.
 */
class RecordingMarkerInsetsListener(private val fragment: RecordingMarkerSheetFragment) :
    OnApplyWindowInsetsListener, NestedScrollView.OnScrollChangeListener {

    override fun onApplyWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bottom = insets.getInsets(WindowInsetsCompat.Type.ime() or WindowInsetsCompat.Type.navigationBars()).bottom
        if (fragment.bottomInset != bottom) {
            fragment.bottomInset = bottom
            fragment.scrollView.requestLayout()
        }
        return insets
    }

    override fun onScrollChange(v: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        fragment.updateScrollToTopVisibility(scrollY)
    }
}
