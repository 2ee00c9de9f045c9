// Stand-in for the login SDK's LoginAction broadcast names: only the constants this app maps.
package com.taobao.login4android.broadcast;

public enum LoginAction {
    NOTIFY_LOGIN_SUCCESS,
    NOTIFY_LOGIN_CANCEL,
    NOTIFY_RESET_STATUS,
    NOTIFY_LOGIN_FAILED
}
