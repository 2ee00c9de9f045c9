// Stand-in for the Mtop SDK's onLoginListener callback: the app uses no members of it.
package com.taobao.tao.remotebusiness.login;

public interface onLoginListener {
}
