/*
 * Implements the remote-business login hook without a real login: login does nothing, the session
 * is never reported valid and a login is never in progress.
 */
package com.velriria.funaudio.cosyvoice;

import android.app.Application;

import com.taobao.login4android.session.SessionManager;
import com.taobao.tao.remotebusiness.login.IRemoteLogin;
import com.taobao.tao.remotebusiness.login.LoginContext;
import com.taobao.tao.remotebusiness.login.onLoginListener;
import com.velriria.funaudio.cosyvoice.tools.Logger;

public final class RemoteLoginProvider implements IRemoteLogin {
    public final Application application;

    public RemoteLoginProvider(Application application) {
        this.application = application;
    }

    @Override
    public void login(onLoginListener listener, boolean isFaceLogin) {
    }

    @Override
    public boolean isSessionValid() {
        return false;
    }

    @Override
    public LoginContext getLoginContext() {
        // Each call returns a new LoginContext in which only the nickname is filled, read from the
        // login SDK session.
        LoginContext context = new LoginContext();
        try {
            context.nickname = SessionManager.getInstance(this.application).getNick();
        } catch (Exception error) {
            // On any exception only the error type is logged, and the context is returned with no
            // nickname set.
            Logger.INSTANCE.e("RegionalSdkInitializer", "read session nickname failed errorType=" + error.getClass().getSimpleName());
        }
        return context;
    }

    @Override
    public boolean isLogining() {
        return false;
    }
}
