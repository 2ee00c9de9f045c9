/*
 * Turns the result of a config fetch into an update decision. The body is parsed into an
 * UpdatePolicy, checked against the android platform, and compared with the force and recommend
 * thresholds to choose FORCE, RECOMMEND or NONE. The decision reaches the BiCallback through
 * UpdatePolicyParser.postToMainThread. Each exit path posts one task: a NoUpdateResultTask on
 * failure or skip, or an UpdateResultTask carrying the type and policy. Only a RECOMMEND result
 * can be suppressed, and only when the check is not forced and the user skipped that version.
 */
package app.tasks;

import android.content.Context;

import com.velriria.funaudio.cosyvoice.AppConfigManager;
import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.tools.Logger;
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy;
import com.velriria.funaudio.cosyvoice.update.UpdateType;

public final class UpdateCheckCallback implements AppConfigManager.AppConfigCallback {
    public final callbacks.BiCallback callback;
    public final Context context;
    /**
     * When true, a recommended update is reported even if the user stored that version as skipped.
     */
    public final boolean forceCheck;

    public UpdateCheckCallback(Context context, boolean force, callbacks.BiCallback callback) {
        this.context = context;
        this.forceCheck = force;
        this.callback = callback;
    }

    @Override
    public final void onResult(int rc, String body) {
        Context ctx = this.context;
        boolean force = this.forceCheck;
        callbacks.BiCallback callback = this.callback;
        try {
            // A non-zero rc, a null body and an empty body all count as a failed fetch.
            if (rc != 0 || body == null || body.length() == 0) {
                Logger.INSTANCE.e("AppUpdateManager", "fetchUpdatePolicy: appconfig failed, rc=" + rc);
                UpdatePolicyParser.postToMainThread(new NoUpdateResultTask(callback, 0));
                return;
            }
            UpdatePolicy policy = UpdatePolicyParser.parseUpdatePolicy(body);
            if (policy == null) {
                Logger.INSTANCE.i("AppUpdateManager", "checkForUpdate: failed to fetch or parse policy");
                UpdatePolicyParser.postToMainThread(new NoUpdateResultTask(callback, 1));
                return;
            }
            String platform = policy.getPlatform();
            // A null platform, or any value other than "android" in any letter case, ends the
            // check with no update.
            if (platform == null ? true : !platform.equalsIgnoreCase("android")) {
                Logger.INSTANCE.i("AppUpdateManager", "checkForUpdate: platform mismatch, got " + policy.getPlatform());
                UpdatePolicyParser.postToMainThread(new NoUpdateResultTask(callback, 2));
                return;
            }
            // The force threshold is tested first, so when it is met the recommend threshold is
            // never checked.
            boolean forceNeeded = app.common.RateFormatter.isNewerThanBaseVersion(policy.getForceUpdateBelowVersion());
            UpdateType result;
            if (forceNeeded) {
                result = UpdateType.FORCE;
            } else if (app.common.RateFormatter.isNewerThanBaseVersion(policy.getRecommendUpdateBelowVersion())) {
                // A recommended update that the policy does not allow skipping is raised to FORCE.
                // For example, the recommend threshold met with allowSkipRecommendUpdate false
                // gives FORCE.
                result = policy.getAllowSkipRecommendUpdate() ? UpdateType.RECOMMEND : UpdateType.FORCE;
            } else {
                result = UpdateType.NONE;
            }
            Logger.INSTANCE.i("AppUpdateManager", "checkForUpdate: current=2.4.1, force<" + policy.getForceUpdateBelowVersion() + ", recommend<" + policy.getRecommendUpdateBelowVersion() + ", result=" + result + ", forceCheck=" + force);
            if (!force && result == UpdateType.RECOMMEND) {
                boolean userSkipped = false;
                if (policy.getAllowSkipRecommendUpdate()) {
                    AppPreferences appPreferences = AppPreferences.INSTANCE;
                    String string = appPreferences.getTutorialPrefs(ctx).getString("skipped_update_version", "");
                    // The stored skipped version must equal the recommend threshold exactly. A
                    // missing or null stored value is read as an empty string.
                    userSkipped = (string != null ? string : "").equals(policy.getRecommendUpdateBelowVersion());
                }
                if (userSkipped) {
                    Logger.INSTANCE.i("AppUpdateManager", "checkForUpdate: user skipped recommend update");
                    UpdatePolicyParser.postToMainThread(new NoUpdateResultTask(callback, 3));
                    return;
                }
            }
            // Reached for FORCE, for NONE, and for RECOMMEND when the check is forced or the
            // version was not skipped.
            UpdatePolicyParser.postToMainThread(new UpdateResultTask(0, callback, result, policy));
        } catch (Exception e) {
            // Any exception from parsing, the version checks or the preference read is logged and
            // reported as no update.
            Logger.INSTANCE.e("AppUpdateManager", "checkForUpdate error: " + e.getMessage());
            UpdatePolicyParser.postToMainThread(new NoUpdateResultTask(callback, 4));
        }
    }
}
