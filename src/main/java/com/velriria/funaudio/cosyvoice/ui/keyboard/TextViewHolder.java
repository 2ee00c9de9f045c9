/*
 * Recycler view holder whose item view is one TextView, kept typed in a field so binding needs no
 * cast.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard;

import android.widget.TextView;

import recycler.RecyclerViewHolder;

public final class TextViewHolder extends RecyclerViewHolder {
    public final TextView textView;

    public TextViewHolder(TextView textView) {
        super(textView);
        this.textView = textView;
    }
}
