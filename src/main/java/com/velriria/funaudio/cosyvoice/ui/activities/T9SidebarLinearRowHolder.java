/*
 * Recycler view holder for a T9 sidebar symbol row. It keeps its ItemT9SidebarSymbolBinding
 * together with the owning T9SidebarSymbolsActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.databinding.ItemT9SidebarSymbolBinding;

public final class T9SidebarLinearRowHolder extends RecyclerView.ViewHolder {
    public final ItemT9SidebarSymbolBinding binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarLinearRowHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, ItemT9SidebarSymbolBinding taskDispatcher) {
        // The binding's root must be a LinearLayout, otherwise this cast throws
        // ClassCastException.
        super((LinearLayout) taskDispatcher.getRoot());
        this.activity = t9SidebarSymbolsActivity;
        this.binding = taskDispatcher;
    }
}
