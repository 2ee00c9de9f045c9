/*
 * Action that posts a follow-up task onto the fragment's root view, chosen by index: 0 queues a
 * kind-0 FragmentDispatchRunnable for a HomeFragment, and any other index queues SettingsTask kind
 * 1 for a SettingsFragment. Posting defers the work to the view's message queue. Nothing is queued
 * when the view is null, as before the view is created or after it is destroyed.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

import com.velriria.funaudio.cosyvoice.Action;

public final class FragmentPostRunnable implements Action {
    public final int index;
    public final BaseFragment fragment;

    public FragmentPostRunnable(BaseFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void execute() {
        switch (this.index) {
            case 0:
                HomeFragment home = (HomeFragment) this.fragment;
                View root = home.getView();
                if (root != null) {
                    FragmentDispatchRunnable task = new FragmentDispatchRunnable(home, 0);
                    root.post(task);
                }
                break;
            default:
                SettingsFragment settings = (SettingsFragment) this.fragment;
                View root2 = settings.getView();
                if (root2 != null) {
                    SettingsTask task = new SettingsTask(settings, 1);
                    root2.post(task);
                }
                break;
        }
    }
}
