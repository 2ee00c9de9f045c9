/*
 * Deferred work for the main screen, selected by mode: 0 consumes a pending navigation, 1 consumes
 * a pending invite, and any other value refreshes the home fragment. Each branch first checks that
 * its target is still usable, because the task may run after the activity has begun finishing or
 * after the fragment's view is gone.
 */
package com.velriria.funaudio.cosyvoice.ui;

import android.content.Intent;

import androidx.lifecycle.Lifecycle;

import com.velriria.funaudio.cosyvoice.ui.fragments.HomeFragment;

public final class MainActivityTask implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public MainActivityTask(MainActivity mainActivity,int mode) {
        this.mode=mode;
        this.activity=mainActivity;
    }
    @Override
    public final void run() {
        switch(this.mode){
            case 0: {
                Intent intent=MainActivity.pendingIntent;
                MainActivity mainActivity=this.activity;
                // only navigate while the activity is at least resumed
                if(!mainActivity.isFinishing()&&!mainActivity.isDestroyed()&&mainActivity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)){
                    mainActivity.consumePendingNavigation();
                }
                return;
            }
            case 1: {
                MainActivity mainActivity=this.activity;
                // Invite handling needs only a live activity, not the resumed state that
                // navigation requires.
                if(!mainActivity.isFinishing()&&!mainActivity.isDestroyed()){
                    mainActivity.consumeInviteIfPossible();
                }
                return;
            }
            default:
                HomeFragment homeFragment=this.activity.homeFragment;
                // Skips the refresh when the fragment was never set or its view binding has been
                // dropped.
                if(homeFragment!=null&&homeFragment.getBinding()!=null){
                    homeFragment.lastRefreshTime=0L;
                    homeFragment.refreshView();
                }
                return;
        }
    }
}
