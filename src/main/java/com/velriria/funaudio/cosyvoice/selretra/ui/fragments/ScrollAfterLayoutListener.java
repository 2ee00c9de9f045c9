package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.ViewTreeObserver;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

public final class ScrollAfterLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    public final RecyclerView recyclerView;

    public final int position;

    public final NestedScrollView scrollView;

    public final SelreTraTodoFragment fragment;

    public ScrollAfterLayoutListener(NestedScrollView nestedScrollView, SelreTraTodoFragment selreTraTodoFragment, RecyclerView recyclerView, int position) {
        this.scrollView = nestedScrollView;
        this.fragment = selreTraTodoFragment;
        this.recyclerView = recyclerView;
        this.position = position;
    }

    @Override
    public final void onGlobalLayout() {
        NestedScrollView nestedScrollView = this.scrollView;
        // Removal comes first so later layouts do not scroll again; it is removed from the scroll
        // view's observer, so it must be registered there.
        nestedScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        this.fragment.scrollChildIntoView(nestedScrollView, this.recyclerView, this.position);
    }
}
