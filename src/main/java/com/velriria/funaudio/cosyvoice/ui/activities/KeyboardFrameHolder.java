/*
 * Recycler view holder for the add-keyboard item. It keeps its ItemKeyboardAddBinding together
 * with the owning KeyboardLayoutAndSelectionActivity.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.velriria.funaudio.cosyvoice.databinding.ItemKeyboardAddBinding;

public final class KeyboardFrameHolder extends RecyclerView.ViewHolder {
    public final ItemKeyboardAddBinding binding;
    public final KeyboardLayoutAndSelectionActivity activity;

    public KeyboardFrameHolder(KeyboardLayoutAndSelectionActivity keyboardLayoutAndSelectionActivity, ItemKeyboardAddBinding frameBinding) {
        // The binding's root must be a LinearLayout, otherwise this cast throws
        // ClassCastException.
        super((LinearLayout) frameBinding.getRoot());
        this.activity = keyboardLayoutAndSelectionActivity;
        this.binding = frameBinding;
    }
}
