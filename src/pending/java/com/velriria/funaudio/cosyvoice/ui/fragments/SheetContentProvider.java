/*
 * Callback for the review date picker sheet, chosen by index: 0 builds a new empty LinearLayout in
 * the fragment's context, and any other index dismisses the sheet, allowing state loss, and
 * returns Unit.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.widget.LinearLayout;

import callbacks.ActionCallback;

public final class SheetContentProvider implements ActionCallback {
    public final int index;
    public final ReviewDatePickerSheetFragment fragment;

    public SheetContentProvider(ReviewDatePickerSheetFragment fragment, int index) {
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final Object execute() {
        switch (this.index) {
            case 0:
                // requireContext throws if the sheet is not attached when this runs.
                return new LinearLayout(this.fragment.requireContext());
            default:
                this.fragment.dismissAllowingStateLoss();
                return kotlin.Unit.INSTANCE;
        }
    }
}
