/*
 * Hosts a WebView and drives one page load through IDLE, LOADING, FIRST_PAINT, CONTENT_READY or
 * ERROR. load arms a timeout task on the main handler; onContentReady cancels it, while fail
 * cancels it, logs and loads the fallback asset. The JS messenger is attached only while the
 * current URL passes the config's allow-list. Its calls reach a WebBridge holding the handlers
 * each host module registered in init. teardown must be the last call: it stops the timer,
 * detaches the bridge and destroys the WebView.
 */
package app.bridge.core

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import app.bridge.BridgeRegistrar
import app.bridge.DialogModule
import app.bridge.LogTrackModule
import app.bridge.ShareModule
import app.navigation.HybridInterceptor
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.WebViewActivity
import com.velriria.funaudio.cosyvoice.webcontainer.WebContainerHostMode
import com.velriria.funaudio.cosyvoice.webcontainer.WebContainerState

/**
 * The web container: a WebView with the JS bridge, its host modules, navigation policy, load
 * timeout and local fallback page.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class WebContainerView(context: Context, @JvmField val config: WebContainerConfig, var delegate: WebHost?) : FrameLayout(context) {
  /**
   * Timer work is posted to the main looper, the thread the WebView must be used on.
   */
  val mainHandler = Handler(Looper.getMainLooper())
  val bridge = WebBridge(config, this)
  val webView = WebView(context)
  /**
   * The task that load posts with loadTimeoutMs; onContentReady, fail and teardown each remove it.
   */
  val timeoutTask = DispatchTask(0, this)
  /**
   * A single messenger, so syncBridgeInterface attaches the same object every time.
   */
  private val messenger = JsMessenger(bridge)

  /** Navigation policy: the config's allow-list, then native routes for custom schemes. */
  val callbacks = HybridInterceptor(config, null, ScrollChangeListener(0, this))
  /**
   * load sets LOADING; markFirstPaint advances only from LOADING; onContentReady and fail set
   * their states unconditionally.
   */
  var state = WebContainerState.IDLE
  var bridgeNonce: String? = null
  /**
   * The last URL passed to syncBridgeInterface, whether it was allowed or not.
   */
  var bridgePageUrl: String? = null
  val bridgeHostMode: WebContainerHostMode get() = config.hostMode
  private var backIntercept = false
  val isBackInterceptEnabled: Boolean get() = backIntercept
  /**
   * The height in px the page reported; 0 means none yet, and onMeasure then keeps the parent's
   * spec.
   */
  var reportedContentHeightPx = 0
  var backgroundOwnedByWeb = false

  /**
   * Modules register here, so every handler is in place before load is first called.
   */
  init {
    webView.settings.javaScriptEnabled = true
    webView.settings.domStorageEnabled = true
    webView.webViewClient = BridgeWebViewClient(this)
    webView.webChromeClient = ContainerChromeClient(this)
    webView.setOnTouchListener(ModeTouchListener(0, this))
    // The default background is replaced only when a colour is configured.
    config.backgroundColor?.let { setBackgroundColor(it) }
    addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    // Instances of the same class differ by their id; LogTrackModule 0 serves log and 1 serves
    // track.
    registerHostModule(BridgeRegistrar(this, 0))
    registerHostModule(BridgeRegistrar(this, 1))
    registerHostModule(ShareModule(this))
    registerHostModule(DialogModule(this))
    registerHostModule(LogTrackModule(0))
    registerHostModule(LogTrackModule(1))
  }

  fun registerHostModule(module: BridgeHost) = bridge.register(module)

  fun load() {
    state = WebContainerState.LOADING
    // The timer is armed before loadUrl, so it also covers the start of the navigation.
    mainHandler.postDelayed(timeoutTask, config.loadTimeoutMs)
    webView.loadUrl(config.url)
  }

  /** The page's JS interface is offered only to pages on the allow-list. */
  fun syncBridgeInterface(url: String?) {
    bridgePageUrl = url
    // A null or disallowed URL removes the interface, so navigating off the allow-list cuts the
    // page off from the bridge.
    if (config.isAllowedUrl(url)) webView.addJavascriptInterface(messenger, JS_INTERFACE)
    else webView.removeJavascriptInterface(JS_INTERFACE)
  }

  fun markFirstPaint() {
    // Only the first paint after a load counts; later calls, or calls after an error, change
    // nothing.
    if (state == WebContainerState.LOADING) state = WebContainerState.FIRST_PAINT
  }

  fun onContentReady() {
    // Cancels the pending timeout task.
    mainHandler.removeCallbacks(timeoutTask)
    state = WebContainerState.CONTENT_READY
  }

  fun handleLoadError(message: String) {
    // Only the first error is handled; a second report while in ERROR does not reload the fallback
    // page.
    if (state != WebContainerState.ERROR) fail(message)
  }

  /** A failed or timed-out load shows the local fallback page. */
  fun fail(reason: String) {
    mainHandler.removeCallbacks(timeoutTask)
    state = WebContainerState.ERROR
    Logger.e("WebContainer", "load failed: $reason")
    // With no fallback asset configured, the state becomes ERROR but nothing new is loaded.
    config.localFallbackAsset?.let { webView.loadUrl("file:///android_asset/$it") }
  }

  fun setBackInterceptEnabled(enabled: Boolean) {
    backIntercept = enabled
  }

  fun openContainer(url: String) {
    val intent = Intent(context, WebViewActivity::class.java).putExtra("extra_url", url)
    // A failure to start the activity is logged and swallowed, so callers never see the exception.
    runCatching { context.startActivity(intent) }.onFailure { Logger.e("WebContainer", "open container failed: ${it.message}") }
  }

  fun openExternalUrl(url: String) {
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
      .onFailure { Logger.e("WebContainer", "open external failed: ${it.message}") }
  }

  /**
   * True only when the night bits equal YES; the undefined and NO settings both give false.
   */
  fun isDarkMode(): Boolean =
    resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

  /**
   * The null callback discards the script's result.
   */
  fun evaluateScript(script: String) = webView.evaluateJavascript(script, null)

  /**
   * Any failure, such as a missing asset, gives null instead of throwing.
   */
  fun readAsset(path: String): String? =
    runCatching { context.assets.open(path).bufferedReader().use { it.readText() } }.getOrNull()

  fun teardown() {
    mainHandler.removeCallbacks(timeoutTask)
    // The bridge is marked destroyed and loses its link to this view before the WebView goes.
    bridge.destroyed = true
    bridge.host = null
    webView.removeJavascriptInterface(JS_INTERFACE)
    webView.destroy()
  }

  /** An embedded container takes the height its page reports. */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // Example: in EMBEDDED mode with 640 reported, the view measures exactly 640 px tall whatever
    // the parent offers; in other modes, or with 0 reported, the parent's spec is kept.
    val embedded = config.hostMode == WebContainerHostMode.EMBEDDED && reportedContentHeightPx > 0
    super.onMeasure(widthMeasureSpec, if (embedded) MeasureSpec.makeMeasureSpec(reportedContentHeightPx, MeasureSpec.EXACTLY) else heightMeasureSpec)
  }

  companion object {
    /** The name bridge-sdk.js posts its calls to. */
    const val JS_INTERFACE = "__cvBridgeNative__"
  }
}
