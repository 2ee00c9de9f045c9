/*
 * Completion callback that refreshes the home fragment's view once the awaited work reports done;
 * it holds a strong reference to the fragment.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import com.velriria.funaudio.cosyvoice.VoidCallback;

public final class HomeRefreshAction implements VoidCallback {
    public final HomeFragment fragment;

    public HomeRefreshAction(HomeFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onDone() {
        HomeFragment home = this.fragment;
        home.refreshView();
    }
}
