package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.Map;

/**
 * Runnable for a short UI action; mode decides how action and helper are cast.
 * Build copy: mode 0 (the upload list's summary done) only; the whole file stays in src/pending.
 */
public final class DeferredUiAction implements Runnable {
    // selects which deferred UI action run() performs
    public final int mode;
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
            default:
                // Mode 0: action is the upload history fragment and helper is a record id.
                CustomUploadHistoryFragment customUploadHistoryFragment = (CustomUploadHistoryFragment) action;
                if (customUploadHistoryFragment.isAdded()) {
                    Map map = customUploadHistoryFragment.taskIds;
                    String recordId = (String) helper;
                    // Removing the handle before release means a repeated call finds nothing and
                    // neither releases nor reloads again.
                    Long handle = (Long) map.remove(recordId);
                    if (handle != null) {
                        long handleValue = handle;
                        Logger logger = Logger.INSTANCE;
                        logger.i("CustomUploadHistFrag", "summary done recordId=" + recordId + ", release handle=" + handleValue + " & refresh");
                        try {
                            SelreTraEngine selreTraEngine = SelreTraEngine.INSTANCE;
                            SelreTraEngine.releaseSession(handleValue);
                        } catch (Exception e) {
                            // release failures are ignored
                        }
                        // Records reload only when a handle was held, even if the release threw.
                        customUploadHistoryFragment.loadRecords();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
