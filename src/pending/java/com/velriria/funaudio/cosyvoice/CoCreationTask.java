/*
 * Runnable that carries a result code and message to CoCreationManager. Mode 0 delivers them as an
 * update result, and any other mode as a refresh result. All fields are fixed at construction, so
 * the task can be posted and run later with the values it captured.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;

import cocreation.CoCreationCallback;

public final class CoCreationTask implements Runnable {
    public final int mode;
    public final CoCreationCallback callback;
    public final int code;
    public final Context context;
    public final String message;

    /**
     * The code and message come before the callback, and the mode is the last argument.
     */
    public CoCreationTask(Context context, int i, String str, CoCreationCallback callback, int i2) {
        this.mode = i2;
        this.context = context;
        this.code = i;
        this.message = str;
        this.callback = callback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.mode) {
            case 0:
                CoCreationManager.deliverUpdateResult(this.context, this.code, this.message, this.callback);
                return;
            default:
                CoCreationManager.deliverRefreshResult(this.context, this.code, this.message, this.callback);
                return;
        }
    }
}
