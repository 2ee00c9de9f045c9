package app.login.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.taobao.windvane.jsbridge.d_2;

import com.taobao.login4android.broadcast.LoginAction;
import com.taobao.login4android.jsbridge.JSBridgeService;
import com.taobao.login4android.membercenter.security.AccountSecurityJSbridge;
import com.uc.webview.export.internal.setup.Q_2;
import com.uc.webview.export.internal.utility.a_2;

import app.compat2.HeightChangeListener;
import app.webview.setup.SetupState;

import java.lang.reflect.Method;

/**
 * 桥接服务事件广播接收器
 * kind=0: JSBridgeService 登录广播 (LoginAction)
 * kind=1: AccountSecurityJSbridge (com.ali.user.sdk.webview.result)
 * kind=2: 屏幕状态 (SCREEN_ON/OFF/USER_PRESENT)
 */
public final class JsBridgeEventReceiver extends BroadcastReceiver {
    public static Method reflectMethod;
    public final int kind;
    public Object service;
    public Object callback;

    /**
     * This constructor gives kind 2 with service and callback null. service must be a
     * HeightChangeListener before a screen broadcast arrives.
     */
    public JsBridgeEventReceiver() {
        this.kind = 2;
    }

    /**
     * For kind 0, service must be a JSBridgeService, and for kind 1 an AccountSecurityJSbridge.
     * Both are cast on receipt.
     */
    public JsBridgeEventReceiver(android.taobao.windvane.jsbridge.a_2 bridgeService, d_2 bridgeCallback, int i) {
        this.kind = i;
        this.service = bridgeService;
        this.callback = bridgeCallback;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (this.kind) {
            case 0:
                if (intent != null) {
                    LoginAction action = LoginAction.valueOf(intent.getAction());
                    if (action != null) {
                        // The mapping depends on LoginAction declaration order. Ordinal 0 is
                        // success, and 2 and 7 are cancel. Reordering the enum changes which
                        // branch runs.
                        int ordinal = action.ordinal();
                        d_2 callbackContext = (d_2) this.callback;
                        JSBridgeService jSBridgeService = (JSBridgeService) this.service;
                        switch (ordinal) {
                            case 0:
                                jSBridgeService.doWhenReceiveSuccess(callbackContext);
                                break;
                            case 2:
                                jSBridgeService.doWhenReceivedCancel(callbackContext);
                                break;
                            case 7:
                                jSBridgeService.doWhenReceivedCancel(callbackContext);
                                break;
                            default:
                                return;
                        }
                        return;
                    }
                    return;
                }
                return;
            case 1:
                if (intent != null) {
                    boolean equals = "com.ali.user.sdk.webview.result".equals(intent.getAction());
                    d_2 callbackContext2 = (d_2) this.callback;
                    AccountSecurityJSbridge accountSecurityJSbridge = (AccountSecurityJSbridge) this.service;
                    // Success needs both the result action and an isSuc extra equal to "true". Any
                    // other action, value or missing extra is reported as cancel.
                    if (equals && "true".equals(intent.getStringExtra("isSuc"))) {
                        accountSecurityJSbridge.doWhenReceiveSuccess(callbackContext2);
                        return;
                    } else {
                        accountSecurityJSbridge.doWhenReceivedCancel(callbackContext2);
                        return;
                    }
                }
                return;
            default:
                // Only SCREEN_ON reaches the listener. SCREEN_OFF and USER_PRESENT just log. The
                // intent is read here without a null check.
                if ("android.intent.action.SCREEN_ON".equals(intent.getAction())) {
                    ((HeightChangeListener) this.service).onScreenOn();
                    return;
                }
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    HeightChangeListener heightChangeListener = (HeightChangeListener) this.service;
                    // getClass() throws NullPointerException if service is null, before anything
                    // is logged.
                    heightChangeListener.getClass();
                    a_2.b("WebViewDetector", "onScreenOff: " + "onScreenOff");
                    Q_2 setupManager = SetupState.setup;
                    return;
                }
                if ("android.intent.action.USER_PRESENT".equals(intent.getAction())) {
                    HeightChangeListener heightChangeListener2 = (HeightChangeListener) this.service;
                    heightChangeListener2.getClass();
                    a_2.b("WebViewDetector", "onUserPresent: " + "onUserPresent");
                    Q_2 setupManager2 = SetupState.setup;
                    return;
                }
                return;
        }
    }
}
