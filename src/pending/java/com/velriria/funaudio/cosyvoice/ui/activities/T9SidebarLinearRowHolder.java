package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import app.brabetix.TaskDispatcher;

import recycler.RecyclerViewHolder;

/**
 * View holder for a linear row whose root view is the binding's second field, keeping the activity
 * too.
 */
public final class T9SidebarLinearRowHolder extends RecyclerViewHolder {
    public final TaskDispatcher binding;
    public final T9SidebarSymbolsActivity activity;

    public T9SidebarLinearRowHolder(T9SidebarSymbolsActivity t9SidebarSymbolsActivity, TaskDispatcher taskDispatcher) {
        super((LinearLayout) taskDispatcher.second);
        this.activity = t9SidebarSymbolsActivity;
        this.binding = taskDispatcher;
    }
}
