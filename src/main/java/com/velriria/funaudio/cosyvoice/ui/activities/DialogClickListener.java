/*
 * Click handler for T9SidebarSymbolInputDialog. Action codes 0 and 1 both dismiss the dialog, and
 * any other code submits the entered symbol.
 */
package com.velriria.funaudio.cosyvoice.ui.activities;

import android.view.View;

public final class DialogClickListener implements View.OnClickListener {
    public final int action;
    public final T9SidebarSymbolInputDialog dialog;

    public DialogClickListener(T9SidebarSymbolInputDialog dialog, int action) {
        this.action = action;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.dialog.dismiss();
                return;
            case 1:
                this.dialog.dismiss();
                return;
            // Any code other than 0 or 1, negatives included, lands here.
            default:
                this.dialog.submitSymbol();
                return;
        }
    }
}
