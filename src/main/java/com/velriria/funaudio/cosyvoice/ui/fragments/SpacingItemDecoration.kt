/*
 * Adds spacing around list items. Even adapter positions get half the spacing on the right and odd
 * positions get half on the left. Every item gets the full spacing below.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SpacingItemDecoration(val spacing: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        // -1 is RecyclerView.NO_POSITION, meaning the view has no adapter position, so its offsets
        // are left untouched.
        if (position == -1) return
        // This is integer division. A spacing of 24 gives 12 per side, so an even and an odd item
        // side by side are 24 apart. A spacing of 25 also gives 12, leaving a gap of 24 beside a
        // bottom spacing of 25.
        val half = spacing / 2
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
