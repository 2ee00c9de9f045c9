/*
 * Switches the owning FunctionPanelView to a fixed page: page 4 in mode 0, page 5 in any other
 * mode.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import functions.ActionCallback;
import kotlin.Unit;

public final class ModeSwitchAction implements ActionCallback {
    public final int mode;
    public final FunctionPanelView owner;

    public ModeSwitchAction(FunctionPanelView functionPanelView, int i) {
        this.mode = i;
        this.owner = functionPanelView;
    }

    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.owner.switchPage(4);
                return Unit.INSTANCE;
            default:
                this.owner.switchPage(5);
                return Unit.INSTANCE;
        }
    }
}
