/*
 * Keeps the share-receiving activity's enabled state in step with privacy consent and sign-in.
 * Because it writes only on change, it can be called again whenever either condition changes.
 */
package com.velriria.funaudio.cosyvoice.selretra;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.velriria.funaudio.cosyvoice.AccountManager;
import com.velriria.funaudio.cosyvoice.AppPreferences;
import com.velriria.funaudio.cosyvoice.selretra.ui.activities.ShareReceiveActivity;
import com.velriria.funaudio.cosyvoice.tools.Logger;

/**
 * 分享入口开关。
 *
 * {@link ShareReceiveActivity} 仅在「隐私协议已同意 && 登录（非 ANONYMOUS）」双条件
 * 均为 true 时启用，否则禁用；通过 {@link PackageManager#setComponentEnabledSetting} 切换，
 * 状态未变时不做任何操作。
 */
public abstract class ShareEntryGate {
    public final static void syncShareEntryState(Context context) {
        // Both conditions are read fresh on each call; only ANONYMOUS counts as signed out, and
        // every other account state counts as signed in.
        boolean allow = AppPreferences.isPrivacyPolicyAgreed(context)
                && AccountManager.getState() != AccountManager.AccountState.ANONYMOUS;
        ComponentName component = new ComponentName(context, ShareReceiveActivity.class);
        int target = allow
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        try {
            // Comparing first avoids a redundant package-manager write and limits the log line to
            // real changes.
            if (context.getPackageManager().getComponentEnabledSetting(component) != target) {
                context.getPackageManager().setComponentEnabledSetting(
                        component,
                        target,
                        PackageManager.DONT_KILL_APP);
                Logger.INSTANCE.i("ShareEntryGate", "share entry " + (allow ? "enabled" : "disabled"));
            }
        } catch (Exception e) {
            // Failures from either package-manager call are logged with their message and
            // otherwise swallowed, so the caller never sees an exception.
            Logger.INSTANCE.w("ShareEntryGate", "setComponentEnabled failed cause=pm_error msg=" + e.getMessage(), null);
        }
    }
}
