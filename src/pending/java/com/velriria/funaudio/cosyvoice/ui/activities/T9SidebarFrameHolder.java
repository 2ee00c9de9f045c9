package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.FrameLayout;

import recycler.RecyclerViewHolder;
import recycler.FrameBinding;

/**
 * View holder for a frame row in the sidebar symbol list, keeping its binding and owning activity.
 */
public final class T9SidebarFrameHolder extends RecyclerViewHolder {
    public final FrameBinding binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarFrameHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, FrameBinding frameBinding) {
        super((FrameLayout) frameBinding.root);
        this.activity = t9SidebarSymbolsActivity;
        this.binding = frameBinding;
    }
}
