/*
 * Takes messages posted from page JavaScript and hands each one to the host bridge's handler.
 */
package app.bridge.core;

public final class JsMessenger {
    public final WebBridge host;

    public JsMessenger(WebBridge webBridge) {
        host = webBridge;
    }

    @android.webkit.JavascriptInterface
    public final void postMessage(String json) {
        String json1 = json;
        if (json1 == null) {
            return;
        }
        final String json2 = json1;
        host.handler.post(new BridgeCallRunnable(host, json2, 1));
    }
}
