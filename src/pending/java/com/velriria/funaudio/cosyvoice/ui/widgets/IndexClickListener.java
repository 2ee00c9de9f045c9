/*
 * Forwards a click to FunctionPanelView.onItemClick with the index fixed at construction.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {
    public final int index;
    public final int mode;
    public final FunctionPanelView owner;

    public IndexClickListener(FunctionPanelView functionPanelView, int i, int i2) {
        this.mode = i2;
        this.owner = functionPanelView;
        this.index = i;
    }

    @Override
    public final void onClick(View view) {
        // The mode does not change the outcome; both branches report the same index.
        switch (this.mode) {
            case 0:
                this.owner.onItemClick(this.index);
                return;
            default:
                this.owner.onItemClick(this.index);
                return;
        }
    }
}
