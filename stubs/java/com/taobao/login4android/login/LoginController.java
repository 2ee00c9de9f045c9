// Stand-in for the login SDK's LoginController: only the members this app calls.
package com.taobao.login4android.login;

public class LoginController {
    private static final LoginController INSTANCE = new LoginController();

    private volatile boolean loginSDKInited;

    public static LoginController getInstance() {
        return INSTANCE;
    }

    public boolean isLoginSDKInited() {
        return loginSDKInited;
    }

    /** Set by Login.init. */
    public void setLoginSDKInited(boolean inited) {
        loginSDKInited = inited;
    }
}
