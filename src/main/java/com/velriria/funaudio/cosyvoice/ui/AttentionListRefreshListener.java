/*
 * Bridges a completion callback to the attention list screen, so each onDone call reloads the
 * screen's data through refreshData on the held activity.
 */
package com.velriria.funaudio.cosyvoice.ui;

import com.velriria.funaudio.cosyvoice.VoidCallback;

public final class AttentionListRefreshListener implements VoidCallback{
    public final AttentionListActivity activity;
    public AttentionListRefreshListener(AttentionListActivity attentionListActivity){
        this.activity=attentionListActivity;
    }
    @Override
    public final void onDone(){
        this.activity.refreshData();
    }
}
