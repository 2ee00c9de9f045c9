// Stand-in for the Mtop SDK's IRemoteLogin hook: only the members this app implements.
package com.taobao.tao.remotebusiness.login;

public interface IRemoteLogin {
    void login(onLoginListener listener, boolean isFaceLogin);

    boolean isSessionValid();

    LoginContext getLoginContext();

    boolean isLogining();
}
