/*
 * Routes a permissions result to CoCreationManager. Mode 0 posts the code and message as a refresh
 * result, and any other mode posts them as an update result, each with the stored context and
 * callback.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Context;

import cocreation.CoCreationCallback;

public final class CoCreationPermissionCallback implements CoCreationManager.PermissionsCallback {
    public final int mode;
    public final Context context;
    public final CoCreationCallback callback;

    /**
     * The mode is fixed at construction and selects the branch for every onResult call.
     */
    public CoCreationPermissionCallback(Context context, CoCreationCallback callback, int i) {
        this.mode = i;
        this.context = context;
        this.callback = callback;
    }

    @Override // com.velriria.funaudio.cosyvoice.CoCreationManager.PermissionsCallback
    public final void onResult(int i, String str) {
        switch (this.mode) {
            case 0:
                CoCreationManager.postRefreshResult(this.context, i, str, this.callback);
                return;
            default:
                CoCreationManager.postUpdateResult(this.context, i, str, this.callback);
                return;
        }
    }
}
