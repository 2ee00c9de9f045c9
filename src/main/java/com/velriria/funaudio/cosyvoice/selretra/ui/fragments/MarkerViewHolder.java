/*
 * Holds the views of one marker row whose item view is a SwipeRevealLayout.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import recycler.RecyclerViewHolder;

import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout;

public final class MarkerViewHolder extends RecyclerViewHolder {

    public final ImageView iconView;

    public final EditText editText;

    public final TextView labelView;

    public final ImageView actionView;
    /**
     * These five fields are not set by the constructor and stay null until assigned after
     * construction; callers reading them must handle that.
     */
    public FrameLayout actionFrame;
    public FrameLayout editFrame;
    public FrameLayout playFrame;
    public ImageView badgeIcon;
    public EditTextWatcher gestureHelper;

    /**
     * The four view references are fixed for the holder's lifetime; the swipe layout becomes the
     * item view.
     */
    public MarkerViewHolder(SwipeRevealLayout swipeRevealLayout, ImageView iconView, EditText editText, TextView labelView, ImageView actionView) {
        super(swipeRevealLayout);
        this.iconView = iconView;
        this.editText = editText;
        this.labelView = labelView;
        this.actionView = actionView;
    }
}
