package app.login.receivers;

import android.os.AsyncTask;
import android.taobao.windvane.jsbridge.d_2;

import com.ali.user.mobile.app.dataprovider.DataProviderFactory;
import com.ali.user.mobile.base.helper.LoginDataHelper;
import com.ali.user.mobile.login.service.impl.UserLoginServiceImpl;
import com.ali.user.mobile.model.LoginParam;
import com.ali.user.mobile.rpc.RpcResponse;
import com.ali.user.mobile.rpc.login.model.LoginReturnData;
import com.taobao.login4android.jsbridge.SDKJSBridgeService;

public final class SsoTokenLoginTask extends AsyncTask {
    public final SDKJSBridgeService bridgeService;
    public final String token;
    public final d_2 callback;

    public SsoTokenLoginTask(SDKJSBridgeService sDKJSBridgeService, String str, d_2 callbackContext) {
        this.bridgeService = sDKJSBridgeService;
        this.token = str;
        this.callback = callbackContext;
    }

    @Override
    public final Object doInBackground(Object[] objArr) {
        LoginParam loginParam = new LoginParam();
        loginParam.token = this.token;
        // Site comes from the data provider. Any Exception from the login call yields null, which
        // is reported as a failure.
        loginParam.site = DataProviderFactory.getDataProvider().getSite();
        try {
            return UserLoginServiceImpl.getInstance().unifySsoTokenLogin(loginParam);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public final void onPostExecute(Object obj) {
        RpcResponse rpcResponse = (RpcResponse) obj;
        d_2 callbackContext = this.callback;
        // Success needs a response, a non-null returnValue and code 3000. Otherwise the response's
        // code and message are sent, or -1 and "Error" when there is no response. With no callback
        // the failure is silent.
        if (rpcResponse == null || rpcResponse.returnValue == null || rpcResponse.code != 3000) {
            int i = rpcResponse != null ? rpcResponse.code : -1;
            String str = rpcResponse != null ? rpcResponse.message : "Error";
            if (callbackContext != null) {
                this.bridgeService.failCallback(callbackContext, str, String.valueOf(i));
                return;
            }
            return;
        }
        Object obj2 = rpcResponse.returnValue;
        // The login data is processed before the callback, even when callbackContext is null.
        LoginDataHelper.processLoginReturnData(true, (LoginReturnData) obj2, "");
        android.taobao.windvane.jsbridge.m_2 result = new android.taobao.windvane.jsbridge.m_2();
        result.c("HY_SUCCESS");
        if (callbackContext != null) {
            callbackContext.h(result);
        }
    }
}
