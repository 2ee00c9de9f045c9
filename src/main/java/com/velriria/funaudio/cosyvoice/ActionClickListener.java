/*
 * Click handler that maps a fixed action code to a call on the candidate expand panel; each button
 * gets its own instance with its own code.
 */
package com.velriria.funaudio.cosyvoice;

import android.view.View;

public final class ActionClickListener implements View.OnClickListener {
    public final int action;
    public final CandidateExpandPanel controller;

    public ActionClickListener(CandidateExpandPanel candidateExpandPanel, int i) {
        this.action = i;
        this.controller = candidateExpandPanel;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Code 0 resets the panel and 1 sets filter 0; every other code, e.g. 2 or 7, sets filter
        // 1.
        switch (this.action) {
            case 0:
                this.controller.reset();
                break;
            case 1:
                this.controller.setFilter(0);
                break;
            default:
                this.controller.setFilter(1);
                break;
        }
    }
}
