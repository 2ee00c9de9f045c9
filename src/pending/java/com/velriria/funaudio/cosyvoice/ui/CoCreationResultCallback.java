/*
 * Receives a boolean result for the co-creation screen and hands it to the UI thread inside a
 * CoCreationResultTask. runOnUiThread runs the task at once if it is already called on that
 * thread.
 */
package com.velriria.funaudio.cosyvoice.ui;

import callback.ValueCallback2;

public final class CoCreationResultCallback implements ValueCallback2{
    public final int mode;
    public final CoCreationActivity activity;
    public CoCreationResultCallback(CoCreationActivity coCreationActivity,int mode){
        this.mode=mode;
        this.activity=coCreationActivity;
    }
    @Override
    public final Object onResult(Object obj){
        kotlin.Unit unit=kotlin.Unit.INSTANCE;
        CoCreationActivity coCreationActivity=this.activity;
        int mode=this.mode;
        // The result must be a Boolean: any other type fails the cast, and null fails unboxing.
        final boolean value=((Boolean)obj).booleanValue();
        switch(mode){
            // The modes cross over: mode 0 builds the task with mode 1, and any other mode builds
            // it with mode 0.
            case 0: {
                int defaultMode = CoCreationActivity.DEFAULT_MODE;
                coCreationActivity.runOnUiThread(new CoCreationResultTask(coCreationActivity,value,1));
                return unit;
            }
            default: {
                int defaultMode = CoCreationActivity.DEFAULT_MODE;
                coCreationActivity.runOnUiThread(new CoCreationResultTask(coCreationActivity,value,0));
                return unit;
            }
        }
    }
}
