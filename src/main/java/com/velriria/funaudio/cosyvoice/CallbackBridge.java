/*
 * Adapts one target object to two callback interfaces. A fragment result finishes a permission
 * request activity, and may open the system app details page first. A diagnostics result is
 * forwarded to an event callback.
 */
package com.velriria.funaudio.cosyvoice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentResultListener;
import callbacks.EventCallback;

/**
 * One bridge for several callbacks; each one casts target to the type it expects.
 */
public final class CallbackBridge implements FragmentResultListener, StatsManager.NetworkDiagnosticsCallback {
    public final Object target;

    public CallbackBridge(Object obj) {
        this.target = obj;
    }

    @Override // androidx.fragment.app.FragmentResultListener
    public void onFragmentResult(String str, Bundle bundle) {
        PermissionRequestActivity activity = (PermissionRequestActivity) this.target;
        // Only a "confirm" result opens settings; any other value, or a missing key, goes straight
        // to finish.
        if ("confirm".equals(bundle.getString("result_action"))) {
            // Open this app's system details page
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
            // startActivity throws if no activity handles the intent; the error is only logged, so
            // finish still runs.
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                Log.e("PermissionRequest",
                        "\u8df3\u8f6c\u5e94\u7528\u8be6\u60c5\u8bbe\u7f6e\u9875\u5931\u8d25: " + e.getMessage());
            }
        }
        activity.finish();
    }

    /**
     * A null result string is sent on as "{}", an empty JSON object, and the int and long are
     * boxed for the generic callback.
     */
    @Override // com.velriria.funaudio.cosyvoice.StatsManager.NetworkDiagnosticsCallback
    public void onResult(int i, String str, long j) {
        ((EventCallback) this.target).onAction(Integer.valueOf(i), str == null ? "{}" : str, Long.valueOf(j));
    }
}
