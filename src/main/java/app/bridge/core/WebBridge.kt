/*
 * Keeps the handler map and the destroyed flag that BridgeCallRunnable reads, and turns replies
 * and events into calls on the page's window.__cvBridge__ object. respond builds an envelope with
 * callId, code, message and data. dispatch evaluates that script at once on the main thread, or
 * posts it as a kind-0 BridgeCallRunnable from any other thread.
 */
package app.bridge.core

import android.os.Handler
import android.os.Looper
import app.bridge.registry.WebBridgeNamespace
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import org.json.JSONObject

class WebBridge(
  val config: WebContainerConfig,
  var host: WebContainerView?,
) {
  internal var destroyed = false
  val handlers = mutableMapOf<String, BridgeHandler>()
  @JvmField
  val handler = Handler(Looper.getMainLooper())

  /** 注册一个 [BridgeHost]；保留命名空间中的注册会被拒绝。 */
  fun register(host: BridgeHost) {
    // Hosts whose namespace has authRequired set are refused and only logged; any other host gets
    // a WebBridgeNamespace bound to this bridge.
    if (host.namespace.authRequired) {
      Logger.e("WebBridge", "reject registration into reserved namespace: ${host.namespace.jsName}")
      return
    }
    host.attachBridge(WebBridgeNamespace(host.namespace, this))
  }

  fun emitEvent(event: String) = emitEvent(event, JSONObject())

  fun emitEvent(event: String, payload: JSONObject) {
    if (destroyed) return
    val script = JSONObject()
      .put("event", event)
      .put("payload", payload)
    // The JSONObject is inserted through its string form, which gives a JavaScript object literal
    // as the call argument.
    host?.evaluateScript("window.__cvBridge__.__onEvent($script);")
  }

  internal fun respond(callId: String, api: String, result: Result<JSONObject>, startTimeMs: Long) {
    val cost = System.currentTimeMillis() - startTimeMs
    val script = result.fold(
      onSuccess = { data ->
        Logger.w("WebBridge", "invoke ok api=$api cost=${cost}ms")
        val envelope = JSONObject()
          .put("callId", callId)
          .put("code", 0)
          .put("message", "")
          .put("data", data)
        "window.__cvBridge__.__onResponse($envelope);"
      },
      onFailure = { t ->
        val code = (t as? BridgeException)?.code ?: 5001
        val msg = t.message ?: "handler error"
        Logger.e("WebBridge", "invoke failed api=$api code=$code cost=${cost}ms msg=$msg")
        Stat.track("bridge_invoke_failed", 500, mapOf("api" to api, "code" to code.toString(), "cost_ms" to cost.toString()))
        val errorData = JSONObject()
        val envelope = JSONObject()
          .put("callId", callId)
          .put("code", code)
          .put("message", msg)
          .put("data", errorData)
        "window.__cvBridge__.__onResponse($envelope);"
      },
    )
    dispatch(script)
  }

  private fun dispatch(script: String) {
    // evaluateScript is called directly only on the main looper; every other thread goes through
    // the main-looper Handler.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      host?.evaluateScript(script)
    } else {
      handler.post(BridgeCallRunnable(this, script, 0))
    }
  }
}
