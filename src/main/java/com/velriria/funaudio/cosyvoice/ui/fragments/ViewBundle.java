/*
 * Holder that groups a frame, a view and a row layout with a seven-slot string array; the array
 * starts all null and its slots can be changed even though the field is final.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

public final class ViewBundle {
    public final FrameLayout frame;
    public final View view;
    public final LinearLayout row;
    public final String[] strings;

    public ViewBundle(FrameLayout frame, View view, LinearLayout row) {
        String[] texts = new String[7];
        this.frame = frame;
        this.view = view;
        this.row = row;
        this.strings = texts;
    }
}
