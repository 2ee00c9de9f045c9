/*
 * Typed readers over a call's args. The require functions throw an invalid-params BridgeException
 * naming the key, and the opt functions return null when the key is absent or holds another type.
 */
package app.bridge.args

import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import org.json.JSONObject

/** The args object of one bridge call; a required value that is missing or of another type is refused as invalid params. */
class BridgeRequest(val args: JSONObject) {
  fun requireString(key: String): String =
    args.opt(key) as? String ?: throw BridgeException.invalidParams("`$key` must be a string")

  fun optString(key: String): String? = args.opt(key) as? String

  /**
   * Any JSON number, including ints and longs, widens to Double; the numeric string "3" gives
   * null.
   */
  fun optDouble(key: String): Double? = (args.opt(key) as? Number)?.toDouble()

  fun requireBoolean(key: String): Boolean =
    args.opt(key) as? Boolean ?: throw BridgeException.invalidParams("`$key` must be a boolean")
}
