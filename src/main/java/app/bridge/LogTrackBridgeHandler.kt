/*
 * Handles two bridge methods chosen by id: id 0 writes a web log line through the app logger, and
 * any other id records a tracking event. Tracking passes through three gates in order (event id
 * whitelist, a 20-parameter cap, then key and value checks) before the event reaches Stat. Some
 * failures complete the call context; others throw from inside the handler.
 */
package app.bridge

import app.bridge.core.BridgeHandler
import app.bridge.core.CallContext
import app.bridge.core.Invocation
import app.bridge.core.SensitiveKeys
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import app.bridge.args.BridgeRequest
import org.json.JSONObject

internal class LogTrackBridgeHandler(
    private val id: Int,
) : BridgeHandler {
    override fun handle(request: BridgeRequest, invocation: Invocation, callContext: CallContext) {
        when(id){
            0->{
                val level = request.requireString("level")
                // The prefix keeps web log tags apart from native ones.
                val tag = "web_${request.requireString("tag")}"
                // Long messages are cut, e.g. a 3000-character message is logged as its first 2048
                // characters plus "...[cut]".
                val msg = request.requireString("message").let {
                    if (it.length > 2048) it.take(2048) + "...[cut]" else it
                }
                // An unknown level logs nothing and completes with a failure instead of success.
                when (level) {
                    "v" -> Logger.v(tag, msg)
                    "d" -> Logger.d(tag, msg)
                    "i" -> Logger.i(tag, msg)
                    "w" -> Logger.w(tag, msg)
                    "e" -> Logger.e(tag, msg)
                    else -> {
                        callContext.complete(
                            Result.failure(BridgeException.invalidParams("`level` must be one of v/d/i/w/e")),
                        )
                        return
                    }
                }
                callContext.complete(Result.success(JSONObject()))
            }
            else->{
                val name = request.requireString("name")
                // A fractional id is truncated by toInt, so 12.9 is checked as 12.
                val eventId = (request.optDouble("eventId") ?: throw BridgeException.invalidParams("`eventId` must be a number")).toInt()
                if (eventId !in SensitiveKeys.sensitiveCodes) {
                    Logger.w("TrackBridge", "eventId not in whitelist: $eventId")
                    callContext.complete(
                        Result.failure(
                            BridgeException.invalidParams("eventId $eventId is not in native whitelist"),
                        ),
                    )
                    return
                }

                // Each parameter value is turned into text with toString, so nested objects and
                // arrays arrive as their JSON text.
                val params = (request.args as JSONObject).optJSONObject("params")
                    ?.let { JSONObject -> JSONObject.keys().asSequence().associateWith { JSONObject.opt(it)?.toString().orEmpty() } }
                    ?: emptyMap()

                // The count is checked before any key is inspected, so 21 harmless keys still
                // fail.
                if (params.size > 20) {
                    callContext.complete(Result.failure(BridgeException.invalidParams("too many params")))
                    return
                }

                val final = LinkedHashMap<String, String>()
                for ((key, value) in params) {
                    val richKey=key.lowercase()
                    // The key is lowercased and rejected when any listed entry appears anywhere
                    // inside it, not only as an exact match.
                    val hit = SensitiveKeys.sensitiveKeys.firstOrNull { richKey.contains(it) }
                    if (hit != null) {
                        Logger.e(
                            "TrackBridge",
                            "reject sensitive track param key=$key hit=$hit",
                        )
                        // The first bad key or long value throws, so nothing is tracked unless
                        // every parameter passes.
                        throw BridgeException.invalidParams("param key `$key` is not allowed")
                    }
                    if (value.length > 256) {
                        throw BridgeException.invalidParams("param `$key` value too long")
                    }
                    final[key] = value
                }
                // Only the exact string "high" raises priority; anything else or absent means LOW.
                val priority = if (request.optString("priority") == "high") {
                    Stat.Priority.HIGH
                } else {
                    Stat.Priority.LOW
                }
                Stat.track(
                    name,
                    eventId,
                    final,
                    priority
                )
                callContext.complete(Result.success(JSONObject()))
            }
        }
    }
}
