/*
 * Sizes a RecyclerView from its sheet fragment's isExpanded flag, read on each measure pass:
 * expanded, it takes the parent's height spec; collapsed, it may grow only to fixedHeight pixels,
 * so 600 caps a longer list at 600.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class FixedHeightRecyclerView extends RecyclerView {

    public final int fixedHeight;

    public final SelreTraMarkerSheetFragment fragment;

    public FixedHeightRecyclerView(int fixedHeight, SelreTraMarkerSheetFragment selreTraMarkerSheetFragment, Context context) {
        super(context, null);
        this.fixedHeight = fixedHeight;
        this.fragment = selreTraMarkerSheetFragment;
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Integer.MIN_VALUE is MeasureSpec.AT_MOST
        super.onMeasure(widthSpec, this.fragment.isExpanded ? heightSpec : View.MeasureSpec.makeMeasureSpec(this.fixedHeight, Integer.MIN_VALUE));
    }
}
