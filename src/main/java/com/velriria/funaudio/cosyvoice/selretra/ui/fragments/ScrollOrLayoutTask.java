package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.widget.FrameLayout;

import com.velriria.funaudio.cosyvoice.ui.activities.UiLayoutSettingsActivity;

/**
 * (Build copy: the UI layout preview's kind; kind 0, the memo todo list's scroll, stays in the full
 * file in src/pending.)
 */
public final class ScrollOrLayoutTask implements Runnable {

    public final float scale;

    public final Object owner;

    public final Object target;

    public final int kind;

    public ScrollOrLayoutTask(Object owner, Object target, float scale, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.target = target;
        this.scale = scale;
    }

    @Override
    public final void run() {
        float scale = this.scale;
        // Width is read when the task runs, so it should be posted after layout, or it may
        // still be 0.
        float width = ((FrameLayout) this.target).getWidth();
        ((UiLayoutSettingsActivity) this.owner).applyPreview(width, scale);
    }
}
