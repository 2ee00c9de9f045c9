package app.login.receivers;

import android.os.AsyncTask;

import com.ali.user.mobile.rpc.RpcResponse;
import com.taobao.login4android.Login;

public final class CookieInjectTask extends AsyncTask {
    public final PendingAction owner;
    public final String[] cookies;

    public CookieInjectTask(PendingAction pendingAction, String[] strArr) {
        this.owner = pendingAction;
        this.cookies = strArr;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        // Runs off the main thread. The injection result is not returned, so onPostExecute always
        // receives null.
        Login.session.injectExternalCookies(this.cookies);
        return null;
    }

    @Override
    public final void onPostExecute(Object obj) {
        RpcResponse rpcResponse = (RpcResponse) obj;
        android.taobao.windvane.jsbridge.m_2 result = new android.taobao.windvane.jsbridge.m_2();
        // Success is reported whatever the injection did.
        result.c("HY_SUCCESS");
        this.owner.callback.h(result);
    }
}
