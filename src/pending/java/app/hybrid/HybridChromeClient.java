/*
 * Routes WebView page events for a hybrid bridge. Console messages and JavaScript prompts go first
 * to the shared interceptor. They are then checked for bridge-prefixed text, which is passed to
 * the bridge handler, and anything left goes to the optional delegate client. Console messages
 * shaped like wvNativeCallback/seq/data complete pending ValueCallbacks that a shared store keys
 * by sequence. The public webView and delegate fields may be null, and each use checks for that.
 */
package app.hybrid;

import android.taobao.windvane.jsbridge.h_2;
import android.text.TextUtils;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebStorage;
import android.webkit.WebView;

import java.util.HashMap;

import filter.HybridInterceptor;
import state.CallbackStore;
import state.SharedState;

/**
 * 代理webChromeClient事件
 */
public final class HybridChromeClient extends WebChromeClient {
    public ExtendedWebView webView;
    public WebChromeClient delegate;

    @Override
    public final boolean onConsoleMessage(android.webkit.ConsoleMessage consoleMessage) {
        if (HybridInterceptor.getInstance().onEvent(2001).handled) {
            return true;
        }

        String msg = consoleMessage.message();
        // A bridge message is consumed only when webView is set; with a null webView it falls
        // through to the checks below.
        if (!TextUtils.isEmpty(msg) && msg.startsWith("hybrid://")) {
            HashMap sharedEntries = SharedState.entries;
            if (webView != null) {
                h_2.c()
                        .b(msg, webView);
                return true;
            }
        }

        // The second indexOf requires at least two slashes. For example, "wvNativeCallback/12/a/b"
        // yields sequence "12" and payload "a/b".
        if (msg != null && msg.startsWith("wvNativeCallback")
                && msg.indexOf("/", msg.indexOf("/") + 1) >= 0) {
            String params = msg.substring(msg.indexOf("/") + 1);
            String callbackSequence = params.substring(0, params.indexOf("/"));
            String callbackParams = params.substring(params.indexOf("/") + 1);
            ValueCallback valueCallback = (ValueCallback) CallbackStore.callbacks.get(callbackSequence);
            if (valueCallback != null) {
                valueCallback.onReceiveValue(callbackParams);
                // Removing the entry makes each callback fire at most once for its sequence.
                CallbackStore.callbacks.remove(callbackSequence);
                return true;
            } else {
                HashMap sharedEntries = SharedState.entries;
                // Messages for an unknown sequence are still swallowed, so they never reach the
                // delegate.
                return true;
            }
        }

        HashMap sharedEntries = SharedState.entries;
        return delegate != null ? delegate.onConsoleMessage(consoleMessage) : super.onConsoleMessage(consoleMessage);
    }

    @Override
    public final void onExceededDatabaseQuota(String url, String databaseIdentifier,
                                              long quota, long estimatedDatabaseSize,
                                              long totalQuota,
                                              WebStorage.QuotaUpdater quotaUpdater) {
        // With a threshold of 20,971,520 bytes, an estimate of 10,485,760 is granted as the new
        // quota, while 31,457,280 keeps the current quota.
        if (estimatedDatabaseSize < 20971520L) { // 如果小于20M, 同意扩容
            quotaUpdater.updateQuota(estimatedDatabaseSize);
        } else {
            quotaUpdater.updateQuota(quota);
        }
    }

    @Override
    public final void onGeolocationPermissionsShowPrompt(String origin,
                                                         GeolocationPermissions.Callback callback) {
        super.onGeolocationPermissionsShowPrompt(origin, callback);
        // Refused, so no page gets the location without the user being asked.
        callback.invoke(origin, false, false);
    }

    @Override
    public final boolean onJsPrompt(WebView webView, String url, String message, String defaultValue,
                                    JsPromptResult result) {
        HashMap sharedEntries = SharedState.entries;
        if (webView instanceof HybridWebView
                && HybridInterceptor.getInstance()
                .onEventWithArgs(2003, (HybridWebView) webView, url, message,
                        defaultValue, result).handled) {
            return true;
        }

        if (defaultValue != null && defaultValue.equals("wv_hybrid:")) {
            h_2.c()
                    .b(message, (ExtendedWebView) webView);
            // Confirming with an empty string closes the prompt, so the page's prompt() call
            // returns "".
            result.confirm("");
            return true;
        }

        if (delegate != null) {
            return this.delegate.onJsPrompt(webView, url, message, defaultValue, result);
        } else {
            // Returning false leaves the prompt to WebView's default handling.
            return false;
        }
    }
}
