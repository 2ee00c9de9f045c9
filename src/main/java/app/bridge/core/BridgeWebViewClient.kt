/*
 * Injects a per-page bridge script into the WebView and reports page-lifecycle events to its
 * WebContainerView. On page start it refreshes the bridge interface and, only for URLs that
 * config.isAllowedUrl accepts, injects a fresh nonce, a device-info JSON object and the bundled
 * SDK asset. First paint is forwarded to the container. Page finish cancels the container's posted
 * timeoutTask and emits a bridgeReady event. Main-frame load errors go to handleLoadError, and
 * navigation choices are delegated to callbacks.interceptNavigation.
 */
package app.bridge.core

import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.WebViewActivity
import java.util.UUID
import kotlin.NoWhenBranchMatchedException
import org.json.JSONArray
import org.json.JSONObject

/** 控制 WebView 生命周期（超时与错误上报） */
class BridgeWebViewClient(val container: WebContainerView) :
    WebViewClient() {
    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // This runs before the allow check, so it happens for every URL, including hosts that get
        // no SDK.
        container.syncBridgeInterface(url)
        if (!container.config.isAllowedUrl(url)) {
            Logger.i("WebContainer", "sdk not injected, host not authorized: ${url?.let { runCatching { Uri.parse(it).host }.getOrNull() }}")
        } else {
            // A new nonce is generated on each allowed page start, so each page load gets its own
            // value rather than reusing one from an earlier page.
            container.bridgeNonce = UUID.randomUUID().toString()
            val script = buildString {
                append("window.__cvBridgeNonce__ = \"${container.bridgeNonce}\";")
                append('\n')
                // orEmpty turns a null build field into an empty string, so the JSON always has
                // all four keys.
                val rom = Build.VERSION.RELEASE.orEmpty()
                val brand = Build.BRAND.orEmpty()
                val model = Build.MODEL.orEmpty()
                val deviceInfo = JSONObject()
                    .put("os", "Android")
                    .put("rom", rom)
                    .put("brand", brand)
                    .put("model", model)
                append("window.__DEVICE_INFO__ = $deviceInfo;")
                val sdkScript = container.readAsset("webbridge/bridge-sdk.js")
                // If the asset is missing, only the nonce and device info are injected, and the
                // page still loads.
                if (sdkScript == null) {
                    Logger.e("WebContainer", "bridge-sdk.js missing in assets")
                } else {
                    append('\n')
                    append(sdkScript)
                }
            }
            // The callback is null, so any value the script returns is discarded.
            container.webView.evaluateJavascript(script, null)
        }
        container.delegate?.let { it as WebViewActivity ;it.setTitleDescription("webview_started:${url}") }
    }

    override fun onPageCommitVisible(view: WebView, url: String?) {
        super.onPageCommitVisible(view, url)
        container.markFirstPaint()
    }

    override fun onPageFinished(view: WebView, url: String?) {
        super.onPageFinished(view, url)
        // Removing the pending timeoutTask keeps the load timeout from firing after the page has
        // finished.
        container.mainHandler.removeCallbacks(container.timeoutTask)
        container.delegate?.let { it as WebViewActivity ;it.setTitleDescription("webview_loaded:${url}") }
        // This is not gated by isAllowedUrl. capabilities lists the bridge's handler names in the
        // order the handlers map iterates its keys.
        container.bridge.emitEvent("bridgeReady", JSONObject()
            .put("containerVersion", 1)
            .put("hostMode", container.config.hostMode.key)
            .put("capabilities", JSONArray().also { array ->
                container.bridge.handlers.keys.forEach { array.put(it) }
            })
        )
        // Only the host is logged. A null URL or a parse failure logs "null".
        Logger.d("WebContainer", "did finish host=${url?.let { runCatching { Uri.parse(it).host }.getOrNull() }}")
    }

    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        super.onReceivedError(view, request, error)
        // Errors from subresources such as images or iframes are ignored; only a main-frame
        // failure reaches the container.
        if (!request.isForMainFrame) {
            return
        }
        // A null description falls back to "load error".
        val message = error.description?.toString() ?: "load error"
        Logger.e("WebContainer", "onReceivedError: $message")
        container.handleLoadError("$message")
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // A request with no URL is blocked.
        val url = request.url?.toString() ?: return true
        val isMain = request.isForMainFrame
        // Returning false lets the WebView load the URL itself. Returning true consumes the
        // navigation, so OpenExternal and OpenInNewContainer hand the URL to the container instead
        // of loading it here.
        return when (val decision = container.callbacks.interceptNavigation(url, isMain)) {
            is AllowLoad -> false
            is BlockLoad -> true
            is OpenExternal -> {
                container.openExternalUrl(decision.url)
                true
            }

            is OpenInNewContainer -> {
                container.openContainer(decision.url)
                true
            }

            else -> throw NoWhenBranchMatchedException()
        }
    }
}
