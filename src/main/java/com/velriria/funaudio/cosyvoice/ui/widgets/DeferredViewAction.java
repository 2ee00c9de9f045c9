/*
 * Runnable used by ExpandablePanel: kind 0 scrolls the panel's scroller back to its start, and any
 * other kind makes the arrow INVISIBLE (4), which keeps its space in the layout.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

public final class DeferredViewAction implements Runnable {

    public final int kind;

    public final ExpandablePanel target;

    public DeferredViewAction(ExpandablePanel panel, int kind) {
        this.kind = kind;
        this.target = panel;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.target.scroller.scrollTo(0, 0);
                break;
            default:
                this.target.arrow.setVisibility(4);
                break;
        }
    }
}
