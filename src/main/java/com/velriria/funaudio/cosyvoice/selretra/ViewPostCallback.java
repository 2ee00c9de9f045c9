/*
 * Forwards volume levels to the picture-in-picture timer view. Each reading is wrapped in a
 * VolumeUpdateTask of kind 1 and posted to the view's message queue, so the update runs on the UI
 * thread whichever thread reported the level.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import com.velriria.funaudio.cosyvoice.VolumeListener;
import com.velriria.funaudio.cosyvoice.VolumeUpdateTask;

import app.ui.HistoryDetailBinding;
import app.selretra.view.PipTimerView;

public final class ViewPostCallback implements VolumeListener {

    public final HistoryDetailBinding target;

    public ViewPostCallback(HistoryDetailBinding target) {
        this.target = target;
    }

    @Override
    public final void onVolumeChanged(float db) {
        HistoryDetailBinding b = this.target;
        PipTimerView view = (PipTimerView) b.getPipView();
        VolumeUpdateTask task = new VolumeUpdateTask(b, db, 1);
        view.post(task);
    }
}
