package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

import recycler.RecyclerViewHolder;

/**
 * A view holder that keeps its item view in its own field as well.
 */
public final class ItemViewHolder extends RecyclerViewHolder {
    public final View itemView;

    public ItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }
}
