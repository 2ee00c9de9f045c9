/*
 * One click listener for navigation buttons on several screens, chosen by mode: 0 and 1 close the
 * about and account settings screens, 2 opens the recorder from the main screen, and any other
 * value sends a back action to the web view screen. The target is stored as BaseActivity and cast
 * per mode, so each mode must be paired with its own activity type.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.velriria.funaudio.cosyvoice.selretra.AudioMimeTypes;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraHolder;
import com.velriria.funaudio.cosyvoice.selretra.SelreTraService;
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.NewRecordActivity;

import app.network.support.RecordIntentFactory;
import app.ui.HistoryDetailBinding;

import java.lang.ref.Reference;

public final class NavigationClickListener implements View.OnClickListener{
    public final int mode;
    public final BaseActivity target;
    public NavigationClickListener(BaseActivity baseActivity,int mode){
        this.mode=mode;
        this.target=baseActivity;
    }
    @Override
    public final void onClick(View v){
        switch (this.mode){
            case 0:
                ((AboutActivity)this.target).finish();
                return;
            case 1:
                ((AccountSettingsActivity)this.target).finish();
                return;
            case 2:
                Context context=(MainActivity)this.target;
                SelreTraService selreTraService=SelreTraHolder.INSTANCE.getCurrentService();
                Reference reference=SelreTraHolder.activityRef;
                // The recorder activity is held through a Reference whose get can return null once
                // cleared. An absent activity, or one that is not a NewRecordActivity, counts as
                // no recorder.
                Activity activity=reference!=null?(Activity)reference.get():null;
                NewRecordActivity newRecordActivity=activity instanceof NewRecordActivity?(NewRecordActivity)activity:null;
                // open the recorder unless an active recording screen already exists
                if(newRecordActivity==null||!newRecordActivity.isActive()){
                    // The static pipRequested flag picks the launch. When it is false, the tap
                    // sets it, releases the last HistoryDetailBinding if one exists and starts the
                    // recorder with enter_pip_immediately set to true. While the flag stays true,
                    // taps start the recorder without that extra.
                    boolean pipRequested=AudioMimeTypes.pipRequested;
                    if(pipRequested){
                        context.startActivity(RecordIntentFactory.createRecordIntent(context,"",null));
                    }else{
                        AudioMimeTypes.pipRequested=true;
                        HistoryDetailBinding instance=HistoryDetailBinding.lastInstance;
                        if(instance!=null){
                            instance.release();
                        }
                        context.startActivity(RecordIntentFactory.createRecordIntent(context,"",null).putExtra("enter_pip_immediately",true));
                    }
                }
                return;
            default:
                ((WebViewActivity)this.target).handleBack();
                return;
        }
    }
}
