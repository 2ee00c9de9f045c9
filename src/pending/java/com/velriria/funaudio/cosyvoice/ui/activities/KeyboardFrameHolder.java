package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import recycler.RecyclerViewHolder;
import recycler.FrameBinding;

/**
 * View holder for a keyboard list row, keeping its binding and owning activity.
 */
public final class KeyboardFrameHolder extends RecyclerViewHolder {
    public final FrameBinding binding;
    public final KeyboardLayoutAndSelectionActivity activity;

    public KeyboardFrameHolder(KeyboardLayoutAndSelectionActivity keyboardLayoutAndSelectionActivity, FrameBinding frameBinding) {
        super((LinearLayout) frameBinding.root);
        this.activity = keyboardLayoutAndSelectionActivity;
        this.binding = frameBinding;
    }
}
