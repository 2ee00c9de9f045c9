/*
 * Requests the microphone permission for a PermissionRequestActivity in two steps: mode 0
 * schedules a mode 1 task on the activity's handler, and mode 1 logs, records a stat event and
 * calls requestPermissions.
 */
package com.velriria.funaudio.cosyvoice;

public final class PermissionRequestTask implements Runnable {
    public final PermissionRequestActivity activity;
    public final int mode;

    public PermissionRequestTask(PermissionRequestActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        PermissionRequestActivity activity = this.activity;
        switch (mode) {
            case 0:
                // Mode 0 re-posts this task in mode 1 after 500 ms.
                activity.handler.postDelayed(new PermissionRequestTask(activity, 1), 500);
                return;
            default:
                // Because of the delay the activity may have closed in the meantime, and in that
                // case the request is dropped.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                android.util.Log.i("PermissionRequest", "Requesting permission after showing hint card, source=" + activity.source);
                java.util.HashMap<String, String> params = new java.util.HashMap<>();
                params.put("permission", "microphone");
                params.put("source", activity.source);
                Stat.track("permission_request", 102, params, Stat.Priority.LOW);
                // Request code 100 is the value the activity's permission result callback
                // receives.
                activity.requestPermissions(new String[]{android.Manifest.permission.RECORD_AUDIO}, 100);
                return;
        }
    }
}
