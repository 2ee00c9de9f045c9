/*
 * Click listener for the confirm dialog's buttons that dismisses the fragment with a result string
 * chosen by index: 0 gives "negative", 1 gives "confirm", and any other index gives "cancel".
 */
package com.velriria.funaudio.cosyvoice.ui.fragments;

import android.view.View;

public final class ConfirmDialogClickListener implements View.OnClickListener {
    public final int index;
    public final ConfirmDialogFragment fragment;

    public ConfirmDialogClickListener(ConfirmDialogFragment fragment, int index) {
        super();
        this.index = index;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (this.index) {
            case 0:
                this.fragment.dismissWithResult("negative");
                break;
            case 1:
                this.fragment.dismissWithResult("confirm");
                break;
            default:
                this.fragment.dismissWithResult("cancel");
                break;
        }
    }
}
