package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import androidx.appcompat.widget.r1_2;

import recycler.RecyclerViewHolder;

/**
 * View holder for a switch row in the keyboard list, keeping its binding and owning activity.
 */
public final class KeyboardSwitchHolder extends RecyclerViewHolder {
    public final r1_2 binding;
    public final KeyboardLayoutAndSelectionActivity activity;

    public KeyboardSwitchHolder(KeyboardLayoutAndSelectionActivity keyboardLayoutAndSelectionActivity, r1_2 switchBinding) {
        super((LinearLayout) switchBinding.a);
        this.activity = keyboardLayoutAndSelectionActivity;
        this.binding = switchBinding;
    }
}
