/*
 * Runs one of two deferred UI steps chosen by mode, casting action and helper to whatever that
 * step needs. Mode 1 slides a marker sheet's container up from below while fading in the
 * fragment's scrim, both over 300 ms. Every other mode treats action as the upload-history
 * fragment and helper as a record id. It removes that record's session handle from taskIds,
 * releases the engine session and reloads the records.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import android.view.View;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.Map;

/**
 * Runnable for a short UI action; mode decides how action and helper are cast.
 * Build copy: modes 0 (the upload list's summary done) and 1 (the marker sheet's slide-in); the
 * whole file stays in src/pending.
 */
public final class DeferredUiAction implements Runnable {
    // selects which deferred UI action run() performs
    public final int mode;
    /**
     * If the objects passed do not match the types the chosen mode expects, run throws
     * ClassCastException.
     */
    public final Object action;
    public final Object helper;

    public DeferredUiAction(int mode, Object action, Object helper) {
        this.mode = mode;
        this.action = action;
        this.helper = helper;
    }

    @Override
    public final void run() {
        Object helper = this.helper;
        Object action = this.action;
        switch (this.mode) {
            case 1:
                SelreTraMarkerSheetFragment selreTraMarkerSheetFragment = (SelreTraMarkerSheetFragment) action;
                // A detached fragment is skipped, so a post that arrives after teardown touches no
                // views.
                if (selreTraMarkerSheetFragment.isAdded()) {
                    SheetContainerLayout sheetContainerLayout = (SheetContainerLayout) helper;
                    sheetContainerLayout.setAlpha(1.0f);
                    // Starting one full container height down puts the sheet just below its
                    // resting place. If layout has not run yet, getHeight is 0 and no slide is
                    // visible.
                    sheetContainerLayout.setTranslationY((float) sheetContainerLayout.getHeight());
                    sheetContainerLayout.animate().translationY(0.0f).setDuration(300).setInterpolator(new DecelerateInterpolator()).start();
                    View view = selreTraMarkerSheetFragment.scrimView;
                    // When scrimView is null, only the container animates.
                    if (view != null) {
                        ViewPropertyAnimator animate = view.animate();
                        if (animate != null) {
                            ViewPropertyAnimator alpha = animate.alpha(1.0f);
                            if (alpha != null) {
                                ViewPropertyAnimator duration = alpha.setDuration(300);
                                if (duration != null) {
                                    duration.start();
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                return;
            default:
                CustomUploadHistoryFragment customUploadHistoryFragment = (CustomUploadHistoryFragment) action;
                // A detached fragment is skipped, so neither release nor reload happens.
                if (customUploadHistoryFragment.isAdded()) {
                    Map map = customUploadHistoryFragment.taskIds;
                    String recordId = (String) helper;
                    // The handle is removed before it is released, so a second run for the same
                    // record finds null and neither releases nor reloads again.
                    Long handle = (Long) map.remove(recordId);
                    if (handle != null) {
                        long handleValue = handle;
                        Logger logger = Logger.INSTANCE;
                        logger.i("CustomUploadHistFrag", "summary done recordId=" + recordId + ", release handle=" + handleValue + " & refresh");
                        try {
                            SelreTraEngine.releaseSession(handleValue);
                        } catch (Exception e) {
                            // release failures are ignored
                        }
                        // This runs whether or not releaseSession threw, so the list refreshes
                        // after every handle that was removed.
                        customUploadHistoryFragment.loadRecords();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
