/*
 * Recycler view holder for the T9 sidebar reset item. It keeps its ItemT9SidebarResetBinding
 * together with the owning T9SidebarSymbolsActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarResetBinding;

public final class T9SidebarRowHolder extends RecyclerView.ViewHolder {
    public final ItemT9SidebarResetBinding binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarRowHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, ItemT9SidebarResetBinding frameBinding) {
        // The binding's root must be a FrameLayout, otherwise this cast throws ClassCastException.
        super((FrameLayout) frameBinding.getRoot());
        this.activity = t9SidebarSymbolsActivity;
        this.binding = frameBinding;
    }
}
