/*
 * Stores a given utdid in system settings and in a second store held by BrabetixConfig, choosing
 * the rule by mode. Mode 0 decodes the new utdid and each existing stored value with
 * CommonUtils.decodeToken, and overwrites a store only when it is empty, unreadable, invalid or of
 * lower version. Any other mode writes unconditionally: first through CodecUtil under the utdid
 * key, then to settings. The task keeps its three inputs in final fields and does its work only
 * when run() is called.
 */
package com.ta.utdid2.device;

import brabetix.BrabetixConfig;
import app.util3.CommonUtils;
import data.FlagState;
import app.util.CodecUtil;
import app.util.Logger2;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.ta.utdid2.android.utils.PhoneInfoUtils;

public final class UtdidPersistTask implements UtdidTask {
    public final Context context;
    public final int mode;
    public final String utdid;

    public UtdidPersistTask(Context context, int mode, String utdid) {
        this.mode = mode;
        this.utdid = utdid;
        this.context = context;
    }

    @Override // com.ta.utdid2.device.UtdidTask
    public final void run() {
        String settingsValue;
        Context context = this.context;
        String utdid = this.utdid;
        int mode = this.mode;
        if (mode == 0) {
            FlagState current = CommonUtils.decodeToken(utdid);
            String configName = BrabetixConfig.configName;
            // In privacy mode the settings lookup is skipped, and the empty value then takes the
            // else branch below, so writeSettings still runs.
            if (PhoneInfoUtils.isPrivacyMode()) {
                settingsValue = "";
            } else {
                try {
                    settingsValue = Settings.System.getString(context.getContentResolver(), "7934039a7252be16");
                } catch (Exception ignored) {
                    // A failed read counts like an absent value and leads to an unconditional
                    // write.
                    settingsValue = null;
                }
            }
            // Overwrite a stored value only when it is invalid or older than the current one.
            if (!TextUtils.isEmpty(settingsValue)) {
                FlagState fromSettings = CommonUtils.decodeToken(settingsValue);
                if (!fromSettings.valid || fromSettings.version < current.version) {
                    BrabetixConfig.writeSettings(context, utdid);
                }
            } else {
                BrabetixConfig.writeSettings(context, utdid);
            }
            String storedValue = BrabetixConfig.readStoredValue();
            // This follows the same rule as for settings: empty, invalid or lower-version stored
            // values are replaced, so a stored version 1 is overwritten when the current version
            // is 2.
            if (!TextUtils.isEmpty(storedValue)) {
                FlagState fromStore = CommonUtils.decodeToken(storedValue);
                if (!fromStore.valid || fromStore.version < current.version) {
                    BrabetixConfig.writeStoredValue(utdid);
                }
            } else {
                BrabetixConfig.writeStoredValue(utdid);
            }
        } else {
            String configName = BrabetixConfig.configName;
            // Failures in prepare or saveValue are swallowed so that the settings write below
            // still happens.
            try {
                Logger2.prepare();
                CodecUtil.saveValue(BrabetixConfig.getUtdidKey(), utdid);
            } catch (Throwable ignored) {
            }
            BrabetixConfig.writeSettings(context, utdid);
        }
    }
}
