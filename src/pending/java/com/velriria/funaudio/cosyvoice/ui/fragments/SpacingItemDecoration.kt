package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import q0.T_2
import q0.i0_2

class SpacingItemDecoration(val spacing: Int) : T_2() {

    override fun f(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: i0_2
    ) {
        // Position -1 marks a view not yet bound to an adapter item, and it gets no offsets.
        val position = RecyclerView.M(view)?.b() ?: -1
        if (position == -1) return
        val half = spacing / 2
        // Two columns: each side gets half the spacing, e.g. 16 gives an 8 px gap on each side.
        if (position % 2 == 0) {
            outRect.left = 0
            outRect.right = half
        } else {
            outRect.left = half
            outRect.right = 0
        }
        outRect.bottom = spacing
    }
}
