/*
 * An ActionCallback whose load fetches the co-creation screen's data. Both branches call
 * fetchData, so the mode value does not change behavior.
 */
package com.velriria.funaudio.cosyvoice.ui;

import callback.ActionCallback;

public final class CoCreationLoader implements ActionCallback{
    public final int mode;
    public final CoCreationActivity activity;
    public CoCreationLoader(CoCreationActivity coCreationActivity,int mode){
        this.mode=mode;
        this.activity=coCreationActivity;
    }
    @Override
    public final Object load(){
        // kotlin.Unit is returned as the result, the value a Kotlin callback with no real result
        // expects.
        kotlin.Unit unit=kotlin.Unit.INSTANCE;
        CoCreationActivity coCreationActivity=this.activity;
        switch (this.mode){
            case 0:
                final int defaultMode=CoCreationActivity.DEFAULT_MODE;
                coCreationActivity.fetchData();
                return unit;
            default:
                final int defaultModeAgain=CoCreationActivity.DEFAULT_MODE;
                coCreationActivity.fetchData();
                return unit;
        }
    }
}
