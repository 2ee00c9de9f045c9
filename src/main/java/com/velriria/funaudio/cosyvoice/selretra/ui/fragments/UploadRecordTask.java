/*
 * Handles two callbacks about an offline upload record for the custom upload history fragment and
 * runs as a posted Runnable. Mode 0 records the file-url-to-record mapping, starts engine event
 * listening for the record unless a handle is already held, and prunes synced local entries. Any
 * other mode records the same mapping, reloads the records and schedules three delayed follow-up
 * tasks from the fragment's retry delays. Once the fragment is detached, neither mode does
 * anything.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments;

import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine;
import com.velriria.funaudio.cosyvoice.tools.Logger;

import java.util.LinkedHashMap;

public final class UploadRecordTask implements Runnable {
    // 0: offline record created, otherwise: offline record done
    public final int mode;
    public final CustomUploadHistoryFragment fragment;
    public final String recordId;
    public final String fileUrl;

    public UploadRecordTask(int mode, CustomUploadHistoryFragment fragment, String recordId, String fileUrl) {
        this.mode = mode;
        this.fragment = fragment;
        this.recordId = recordId;
        this.fileUrl = fileUrl;
    }

    @Override
    public final void run() {
        String fileUrl = this.fileUrl;
        String recordId = this.recordId;
        CustomUploadHistoryFragment fragment = this.fragment;
        switch (this.mode) {
            case 0:
                if (fragment.isAdded()) {
                    Logger logger = Logger.INSTANCE;
                    logger.i("CustomUploadHistFrag", "offline onCreated recordId=" + recordId + " fileUrl=" + fileUrl);
                    // Keyed by file url, so a later callback for the same file replaces the stored
                    // record id.
                    fragment.audioUrlByKey.put(fileUrl, recordId);
                    LinkedHashMap handles = fragment.taskIds;
                    // This check keeps one listener per record. A repeated created callback only
                    // logs and leaves the existing handle in place.
                    if (handles.containsKey(recordId)) {
                        logger.d("CustomUploadHistFrag", "offline onCreated: listener already held, skip duplicate, cause=cancel_error recordId=" + recordId + " handle=" + handles.get(recordId));
                    } else {
                        long handle = SelreTraEngine.startEventListening(recordId);
                        // A handle of 0 or below is not stored. A later created callback for the
                        // same record then calls startEventListening again.
                        if (handle > 0) {
                            handles.put(recordId, Long.valueOf(handle));
                        }
                    }
                    // Runs whether a listener was started, skipped as a duplicate, or returned a
                    // non-positive handle.
                    CustomUploadHistoryFragment.pruneSyncedLocals(fragment);
                    return;
                }
                return;
            default:
                if (fragment.isAdded()) {
                    Logger logger2 = Logger.INSTANCE;
                    logger2.i("CustomUploadHistFrag", "offline onDone recordId=" + recordId + " fileUrl=" + fileUrl);
                    fragment.audioUrlByKey.put(fileUrl, recordId);
                    // The records reload once immediately. The delayed tasks posted below give
                    // further chances to pick up the finished record.
                    fragment.loadRecords();
                    long[] delays = CustomUploadHistoryFragment.retryDelays;
                    // Reads exactly the first three retryDelays entries, so that array must hold
                    // at least three or this throws ArrayIndexOutOfBoundsException. Each entry
                    // posts its own FragmentTaskRunnable, built with argument 0, on the main
                    // handler.
                    for (int i = 0; i < 3; i++) {
                        long delay = delays[i];
                        fragment.mainHandler.postDelayed(new FragmentTaskRunnable(fragment, 0), delay);
                    }
                    return;
                }
                return;
        }
    }
}
