// Stand-in for the login SDK's LoginEnvType: only the constants this app uses.
package com.taobao.login4android.constants;

public enum LoginEnvType {
    ONLINE,
    PRE
}
