/*
 * Recycler view holder for the T9 sidebar header item. It keeps its ItemT9SidebarHeaderBinding
 * together with the owning T9SidebarSymbolsActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarHeaderBinding;

public final class T9SidebarLinearHolder extends RecyclerView.ViewHolder {
    public final ItemT9SidebarHeaderBinding binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarLinearHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, ItemT9SidebarHeaderBinding hybridInterceptor) {
        // The binding's root must be a LinearLayout, otherwise this cast throws
        // ClassCastException.
        super((LinearLayout) hybridInterceptor.getRoot());
        this.activity = t9SidebarSymbolsActivity;
        this.binding = hybridInterceptor;
    }
}
