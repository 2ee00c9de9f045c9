/*
 * An Action that reloads the co-creation page each time execute runs, by calling reloadPage on the
 * held activity.
 */
package com.velriria.funaudio.cosyvoice.ui;

import com.velriria.funaudio.cosyvoice.Action;

public final class CoCreationListener implements Action{
    public final CoCreationActivity activity;
    public CoCreationListener(CoCreationActivity coCreationActivity){
        this.activity=coCreationActivity;
    }
    @Override
    public final void execute(){
        final int defaultMode=CoCreationActivity.DEFAULT_MODE;
        this.activity.reloadPage();
    }
}
