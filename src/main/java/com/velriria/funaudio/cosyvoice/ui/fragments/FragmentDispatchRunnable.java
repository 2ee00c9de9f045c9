package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Runs one deferred fragment action, and kind selects which fragment type target is cast to.
 */
public final class FragmentDispatchRunnable implements Runnable {
    public final int kind;
    public final Fragment target;

    public FragmentDispatchRunnable(Fragment target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        Fragment self = this.target;
        // Kind must match the fragment type, or the cast throws ClassCastException; any kind from
        // 4 up takes the range picker branch.
        switch (this.kind) {
            case 0:
                HomeFragment home = (HomeFragment) self;
                home.refreshView();
                break;
        }
    }
}
