package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.FrameLayout;

import recycler.RecyclerViewHolder;
import recycler.FrameBinding;

/**
 * View holder for a frame-based symbol row, keeping its binding and the activity that owns the
 * list.
 */
public final class T9SidebarRowHolder extends RecyclerViewHolder {
    public final FrameBinding binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarRowHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, FrameBinding frameBinding) {
        super((FrameLayout) frameBinding.root);
        this.activity = t9SidebarSymbolsActivity;
        this.binding = frameBinding;
    }
}
