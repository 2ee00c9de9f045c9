/*
 * Recycler view holder for the T9 sidebar type item. It keeps its ItemT9SidebarTypeBinding
 * together with the owning T9SidebarSymbolsActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarTypeBinding;

public final class T9SidebarSwitchHolder extends RecyclerView.ViewHolder {
    public final ItemT9SidebarTypeBinding binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarSwitchHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, ItemT9SidebarTypeBinding switchBinding) {
        // The binding's root must be a LinearLayout, otherwise this cast throws
        // ClassCastException.
        super((LinearLayout) switchBinding.getRoot());
        this.activity = t9SidebarSymbolsActivity;
        this.binding = switchBinding;
    }
}
