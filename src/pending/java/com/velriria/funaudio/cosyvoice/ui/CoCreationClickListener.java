/*
 * Click handler for the co-creation screen, chosen by mode: 0 closes the screen, and any other
 * value opens the screen's panel.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.view.View;

public final class CoCreationClickListener implements View.OnClickListener{
    public final int mode;
    public final CoCreationActivity activity;
    public CoCreationClickListener(CoCreationActivity coCreationActivity,int mode){
        this.mode=mode;
        this.activity=coCreationActivity;
    }
    @Override
    public final void onClick(View view){
        CoCreationActivity coCreationActivity=this.activity;
        switch(this.mode){
            case 0:
                final int defaultMode = CoCreationActivity.DEFAULT_MODE;
                coCreationActivity.finish();
                break;
            default:
                // Passes true together with the panelView the activity itself holds, so the button
                // always opens that screen's own panel.
                coCreationActivity.openPanel(true,coCreationActivity.panelView);
                break;
        }
    }
}
