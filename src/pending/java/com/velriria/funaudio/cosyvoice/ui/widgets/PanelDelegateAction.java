/*
 * Calls refresh() on its PanelHost whatever caseId it was built with, and always returns Unit.
 * Case 0 and the default branch differ only in the explicit null check.
 */
package com.velriria.funaudio.cosyvoice.ui.widgets;

import functions.Action;

public final class PanelDelegateAction implements Action {
    public final int caseId;
    public final PanelHost target;

    public PanelDelegateAction(PanelHost panelHost, int i) {
        this.caseId = i;
        this.target = panelHost;
    }

    @Override
    public final Object invoke() {
        switch (caseId) {
            case 0:
                PanelHost host = this.target;
                // getClass() throws NullPointerException for a null host before refresh() is
                // reached.
                host.getClass();
                host.refresh();
                return kotlin.Unit.INSTANCE;
            default:
                this.target.refresh();
                return kotlin.Unit.INSTANCE;
        }
    }
}
