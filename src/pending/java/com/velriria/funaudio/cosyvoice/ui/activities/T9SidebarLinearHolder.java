package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import recycler.RecyclerViewHolder;

import hybrid.HybridInterceptor;

/**
 * View holder for a linear layout row in the sidebar symbol list, keeping its binding and owning
 * activity.
 */
public final class T9SidebarLinearHolder extends RecyclerViewHolder {
    public final HybridInterceptor binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarLinearHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, HybridInterceptor hybridInterceptor) {
        super((LinearLayout) hybridInterceptor.root);
        this.activity = t9SidebarSymbolsActivity;
        this.binding = hybridInterceptor;
    }
}
