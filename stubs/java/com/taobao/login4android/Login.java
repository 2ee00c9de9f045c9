// Stand-in for the login SDK's Login entry point: only the members this app calls.
package com.taobao.login4android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.common.api.LoginApprearanceExtensions;
import com.ali.user.mobile.login.ui.UserLoginActivity;
import com.taobao.login4android.constants.LoginEnvType;
import com.taobao.login4android.login.DefaultTaobaoAppProvider;
import com.taobao.login4android.login.LoginController;
import com.taobao.login4android.session.SessionManager;

public class Login {
    private static final String TAG = "Login";
    private static final String ACTION_SDK_INITED = "com.ali.user.sdk.biz.inited.action";

    private static volatile Context appContext;
    private static volatile String ttid;
    private static volatile String version;
    private static volatile LoginEnvType envType;
    private static volatile DefaultTaobaoAppProvider provider;

    /** Records the settings, hands the context to the provider, and announces that init is done. */
    public static void init(Context context, String ttid, String version, LoginEnvType envType,
                            DefaultTaobaoAppProvider provider) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        appContext = app;
        Login.ttid = ttid;
        Login.version = version;
        Login.envType = envType;
        Login.provider = provider;
        if (provider != null) {
            provider.setContext(app);
        }
        LoginController.getInstance().setLoginSDKInited(true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION_SDK_INITED));
    }

    /**
     * Opens the login page the app configured (AliUserLogin's UserLoginActivity) with the params.
     * Its Sign in signs in the page's number (the SIM's on the one-key page), else fails.
     */
    public static void login(boolean showUI, Bundle params) {
        Context ctx = appContext;
        if (ctx == null || !showUI) {
            Log.w(TAG, "login: no login page to show (showUI=" + showUI + ")");
            return;
        }
        LoginApprearanceExtensions ext = AliUserLogin.getLoginAppearanceExtensions();
        Class<?> page = ext != null && ext.getUserLoginActivity() != null ? ext.getUserLoginActivity() : UserLoginActivity.class;
        Intent intent = new Intent(ctx, page).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (params != null) {
            intent.putExtras(params);
        }
        ctx.startActivity(intent);
    }

    /** Clears the stored session. A null context falls back to the one given to init. */
    public static void logout(Context context) {
        Context ctx = context != null ? context : appContext;
        if (ctx == null) {
            Log.w(TAG, "logout: no context yet, nothing to clear");
            return;
        }
        SessionManager.getInstance(ctx).clearSessionInfo();
    }

    /** The stored session's extra JSON, or null when there is no session. */
    public static String getExtJson() {
        Context ctx = appContext;
        return ctx == null ? null : SessionManager.getInstance(ctx).getExtJson();
    }

    /** The phone number the stored session was signed in with, or null when there is none. */
    public static String getLoginPhone() {
        Context ctx = appContext;
        return ctx == null ? null : ctx.getSharedPreferences("login_session", Context.MODE_PRIVATE).getString("phone", null);
    }
}
