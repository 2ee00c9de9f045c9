/*
 * Recycler view holder for a keyboard layout row. It keeps its ItemKeyboardLayoutBinding together
 * with the owning KeyboardLayoutAndSelectionActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.databinding.ItemKeyboardLayoutBinding;

public final class KeyboardSwitchHolder extends RecyclerView.ViewHolder {
    public final ItemKeyboardLayoutBinding binding;
    public final KeyboardLayoutAndSelectionActivity activity;

    public KeyboardSwitchHolder(KeyboardLayoutAndSelectionActivity keyboardLayoutAndSelectionActivity, ItemKeyboardLayoutBinding switchBinding) {
        // The binding's root must be a LinearLayout, otherwise this cast throws
        // ClassCastException.
        super((LinearLayout) switchBinding.getRoot());
        this.activity = keyboardLayoutAndSelectionActivity;
        this.binding = switchBinding;
    }
}
