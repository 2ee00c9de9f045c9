/*
 * Runs on the main-thread handler and does one of two things depending on kind. With kind 0,
 * payload is a ready script that is evaluated in the host. Otherwise payload is a raw call
 * envelope from the page, and it goes through a size cap, decoding, a nonce match and the URL
 * allow check, in that order. It then either answers the built-in handshake or dispatches to the
 * handler registered for the api. Decode and nonce failures are only logged; other rejections
 * reply through WebBridge.respond.
 */
package app.bridge.core

import app.bridge.args.BridgeRequest
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import com.velriria.funaudio.cosyvoice.webcontainer.WebContainerHostMode
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

class BridgeCallRunnable(val bridge: WebBridge, val payload: String, val kind: Int) : Runnable {
  override fun run() {
    if (kind == 0) { bridge.host?.evaluateScript(payload); return }
    val bridge = bridge
    if (bridge.destroyed) return
    // payload 字节数上限检查
    if (payload.toByteArray(Charsets.UTF_8).size > 262144) {
      Logger.e("WebBridge", "payload too large bytes=${payload.toByteArray(Charsets.UTF_8).size}")
      // The payload is parsed here only to find a callId. If it is not JSON or has no callId, no
      // reply can be routed and the call is dropped.
      val callId = runCatching { JSONObject(payload).optString("callId") }.getOrNull()
      if (!callId.isNullOrEmpty()) bridge.respond(callId, "-", Result.failure(BridgeException(1004, "payload too large")), System.currentTimeMillis())
      return
    }
    val req = try { BridgeEnvelope.decode(payload) }
              catch (e: BridgeException) { Logger.e("WebBridge", "decode failed code=${e.code} ${e.message}"); return }
    val hostNonce = bridge.host?.bridgeNonce
    // The nonce check applies only when the host supplies a nonce; a null or empty host nonce lets
    // every call pass this step.
    if (!hostNonce.isNullOrEmpty() && req.nonce != hostNonce) {
      val pageUrl = bridge.host?.bridgePageUrl
      val host = pageUrl?.let { runCatching { android.net.Uri.parse(it).host }.getOrNull() }
      Logger.e("WebBridge", "nonce mismatch, reject call api=${req.api} host=$host"); return
    }
    val startTime = System.currentTimeMillis()
    val pageUrl = bridge.host?.bridgePageUrl
    // 第一道: host 白名单 (WebView 实际访问 URL)
    if (!bridge.config.isAllowedUrl(pageUrl)) {
      val host = pageUrl?.let { runCatching { android.net.Uri.parse(it).host }.getOrNull() }
      Logger.e("WebBridge", "host not authorized host=$host api=${req.api}")
      bridge.respond(req.callId, req.api, Result.failure(BridgeException(2001, "host not authorized")), startTime); return
    }
    // 握手：返回容器版本、宿主模式与已注册能力
    if (req.api == "__handshake") {
      val envelope = JSONObject()
        .put("containerVersion", 1)
        .put("transportVersion", 1)
        .put("hostMode", bridge.host?.bridgeHostMode?.key ?: WebContainerHostMode.EMBEDDED.key)
        .put("capabilities", JSONArray().apply { bridge.handlers.keys.forEach { put(it) } })
      bridge.respond(req.callId, req.api, Result.success(envelope), startTime); return
    }
    val method = bridge.handlers[req.api]
    if (method == null) {
      // A name in BridgeMethodNames.allowedMethods with no registered handler gets 3004; any other
      // unknown name gets 1002.
      val ex = if (req.api in BridgeMethodNames.allowedMethods)
        BridgeException(3004, "capability unavailable in current host: ${req.api}")
      else BridgeException(1002, "api not found: ${req.api}")
      Logger.e("WebBridge", "unresolved api=${req.api} code=${ex.code}")
      bridge.respond(req.callId, req.api, Result.failure(ex), startTime); return
    }
    val inv = Invocation(req.api, pageUrl, bridge.host?.bridgeHostMode ?: WebContainerHostMode.EMBEDDED)
    // This flag is shared with the CallContext, so only the first complete from the handler sends
    // a reply.
    val completed = Ref.BooleanRef()
    try {
      val args = BridgeRequest(req.args)
      val call = CallContext().apply { set(bridge, req, completed, startTime) }
      method.handle(args, inv, call)
    } catch (e: BridgeException) {
      bridge.respond(req.callId, req.api, Result.failure(e), startTime)
    } catch (e: Exception) {
      Logger.e("WebBridge", "handler threw api=${req.api}: ${e.message}")
      bridge.respond(req.callId, req.api, Result.failure(BridgeException(5001, "handler error")), startTime)
    }
  }
}
