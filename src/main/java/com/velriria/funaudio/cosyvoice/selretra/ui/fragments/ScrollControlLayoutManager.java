package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Non-reversed LinearLayoutManager whose vertical scrolling stays off until scrollEnabled is set,
 * and even then only works in vertical orientation.
 */
public final class ScrollControlLayoutManager extends LinearLayoutManager {
    public boolean scrollEnabled;

    public ScrollControlLayoutManager(Context context, int orientation) {
        super(context, orientation, false);
    }

    @Override
    public final boolean canScrollVertically() {
        return this.scrollEnabled && super.canScrollVertically();
    }
}
