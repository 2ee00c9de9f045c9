package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import androidx.appcompat.widget.r1_2;

import recycler.RecyclerViewHolder;

/**
 * View holder for a switch row in the sidebar symbol list, keeping its binding and owning
 * activity.
 */
public final class T9SidebarSwitchHolder extends RecyclerViewHolder {
    public final r1_2 binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarSwitchHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, r1_2 switchBinding) {
        super((LinearLayout) switchBinding.a);
        this.activity = t9SidebarSymbolsActivity;
        this.binding = switchBinding;
    }
}
