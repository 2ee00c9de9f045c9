package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Scrolling in the layout's orientation is allowed only while scrollEnabled is set; it starts
 * false.
 */
public final class ScrollControlLayoutManager extends LinearLayoutManager {
    public boolean scrollEnabled;

    public ScrollControlLayoutManager(int orientation) {
        super(orientation);
    }

    @Override
    public final boolean e() {
        return this.scrollEnabled && super.e();
    }
}
