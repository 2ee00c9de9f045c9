/*
 * Click handler that opens the upload history fragment's file picker; every kind makes the same
 * call, and the clicked view is not read.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.View;

public final class UploadHistoryClickListener implements View.OnClickListener {

    public final CustomUploadHistoryFragment fragment;

    /**
     * Used only for branch selection; no value changes the outcome.
     */
    public final int kind;

    public UploadHistoryClickListener(CustomUploadHistoryFragment customUploadHistoryFragment, int kind) {
        this.kind = kind;
        this.fragment = customUploadHistoryFragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                this.fragment.openFilePicker();
                break;
            default:
                this.fragment.openFilePicker();
                break;
        }
    }
}
