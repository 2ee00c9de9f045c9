/*
 * Adapts a RowBinding to RecyclerView by using its root, which must be a LinearLayout, as the item
 * view.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import bindings.RowBinding;

public final class BindingViewHolder extends RecyclerView.ViewHolder {

    public final RowBinding binding;

    public BindingViewHolder(RowBinding binding) {
        super((LinearLayout) binding.root);
        this.binding = binding;
    }
}
