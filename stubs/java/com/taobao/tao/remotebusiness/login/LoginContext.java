// Stand-in for the Mtop SDK's LoginContext: only the fields this app uses.
package com.taobao.tao.remotebusiness.login;

public class LoginContext {
    public String nickname;
}
