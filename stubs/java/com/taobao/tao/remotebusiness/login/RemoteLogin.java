// Stand-in for the Mtop SDK's RemoteLogin: only the members this app calls; it records the login hook.
package com.taobao.tao.remotebusiness.login;

import java.util.HashMap;
import java.util.Map;

import mtopsdk.mtop.intf.Mtop;

public class RemoteLogin {
    private static final Map<Mtop, IRemoteLogin> LOGIN_IMPLS = new HashMap<>();

    public static void setLoginImpl(Mtop mtop, IRemoteLogin loginImpl) {
        synchronized (LOGIN_IMPLS) {
            LOGIN_IMPLS.put(mtop, loginImpl);
        }
    }
}
