/*
 * Minimal RecyclerView holder that keeps the item view in its own field and adds no binding logic.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class ItemViewHolder extends RecyclerView.ViewHolder {
    public final View itemView;

    public ItemViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }
}
