// Stand-in for the login SDK's DefaultTaobaoAppProvider: only the members this app overrides or reads.
package com.taobao.login4android.login;

import android.content.Context;

import java.util.Locale;

public class DefaultTaobaoAppProvider {
    /** Application context, set by Login.init. */
    protected Context context;
    private String appkey;

    public void setContext(Context context) {
        this.context = context;
    }

    public String getAppkey() {
        return appkey;
    }

    public void setAppkey(String appkey) {
        this.appkey = appkey;
    }

    public int getSite() {
        return 0;
    }

    public String getAuthSDKInfo() {
        return "";
    }

    public Locale getCurrentLanguage() {
        return Locale.getDefault();
    }

    public boolean useNewMtopApi() {
        return false;
    }

    public boolean hideLoadingWhenSuccess() {
        return false;
    }

    public int getMaxHistoryAccount() {
        return 0;
    }

    public boolean supportPwdLogin() {
        return true;
    }

    public boolean supportOneKeyRegister() {
        return false;
    }

    public boolean supportOneKeyLogin() {
        return false;
    }

    public int getCancelBtnTextColor() {
        return 0;
    }

    public int getCancelBtnDrawable() {
        return 0;
    }

    public int getBtnTextColor() {
        return 0;
    }

    public int getBtnDrawable() {
        return 0;
    }

    public boolean alwaysSMSLoginPriority() {
        return false;
    }
}
