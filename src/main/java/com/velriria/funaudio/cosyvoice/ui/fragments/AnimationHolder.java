/*
 * Mutable holder that pairs a view with the animator, dispatch task and layout listener attached
 * to it; only the view is fixed.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.animation.ObjectAnimator;
import android.view.View;

import app.tasks.DispatchTask;

public final class AnimationHolder {
    public ObjectAnimator animator;
    public DispatchTask tracker;
    public LayoutChangeListener state;
    public final View view;

    public AnimationHolder(View view) {
        this.view = view;
    }
}
