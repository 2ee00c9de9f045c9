/*
 * Recycler view holder for the T9 sidebar add item. It keeps its ItemT9SidebarAddBinding together
 * with the owning T9SidebarSymbolsActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarAddBinding;

public final class T9SidebarFrameHolder extends RecyclerView.ViewHolder {
    public final ItemT9SidebarAddBinding binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarFrameHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, ItemT9SidebarAddBinding frameBinding) {
        // The binding's root must be a FrameLayout, otherwise this cast throws ClassCastException.
        super((FrameLayout) frameBinding.getRoot());
        this.activity = t9SidebarSymbolsActivity;
        this.binding = frameBinding;
    }
}
