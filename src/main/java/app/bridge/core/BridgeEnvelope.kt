/*
 * Turns the raw text the page posts into an envelope, refusing bad input with error 1001 before
 * any handler runs.
 */
package app.bridge.core

import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import org.json.JSONException
import org.json.JSONObject

/** One call as the page posts it: {callId, api, nonce, args}. */
class BridgeEnvelope(val callId: String, val api: String, val nonce: String?, val args: JSONObject) {
  companion object {
    fun decode(payload: String): BridgeEnvelope {
      val json = try { JSONObject(payload) } catch (e: JSONException) { throw BridgeException(1001, "malformed message") }
      val callId = json.optString("callId")
      val api = json.optString("api")
      // optString gives an empty string for a missing key, so an absent field and an empty one
      // both fail here.
      if (callId.isEmpty() || api.isEmpty()) throw BridgeException(1001, "callId and api are required")
      // An empty nonce becomes null and missing args an empty object, so args is never null.
      return BridgeEnvelope(callId, api, json.optString("nonce").ifEmpty { null }, json.optJSONObject("args") ?: JSONObject())
    }
  }
}
