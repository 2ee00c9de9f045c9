/*
 * Serves the navigator namespace: id 0 opens a native page from the route table, id 1 hands an
 * https link to the system, and any other id toggles back-key interception on the container. Page
 * parameters are filtered against the route's allowed keys before NativeRouteTable.open runs, and
 * both an unknown page and a failed open report the same "not routable" error.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import app.bridge.core.BridgeHandler
import app.bridge.core.CallContext
import app.bridge.core.Invocation
import app.bridge.core.NativeRouteTable
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import app.bridge.args.BridgeRequest
import org.json.JSONObject

internal class NavigationBridgeHandler(
    private val bridge: BridgeRegistrar,
    private val id: Int,
) : BridgeHandler {
    override fun handle(request: BridgeRequest, invocation: Invocation, callContext: CallContext) {
        when(id){
            0->{
                val key = request.requireString("page")
                val route = NativeRouteTable.findRoute(key)
                if (route == null) {
                    callContext.complete(Result.failure(BridgeException.invalidParams("page not routable: $key")))
                    return
                }
                // Values are read with optString, so numbers and booleans are forwarded as their
                // string form.
                val raw = (request.args as JSONObject).optJSONObject("params")
                val params = if (raw == null) {
                    emptyMap<String, String>()
                } else {
                    val foreEffect = LinkedHashMap<String, String>()
                    val dropped = ArrayList<String>()
                    // Keys on the route's whitelist are forwarded; the others are dropped and reported.
                    for (k in raw.keys()) {
                        if (route.allowedParamKeys.contains(k)) foreEffect[k] = raw.optString(k) else dropped.add(k)
                    }
                    if (dropped.isNotEmpty()) {
                        Logger.w(
                            "NativeRouteTable",
                            "drop param keys not in whitelist page=${route.name} keys=${dropped.toList()}",
                        )
                    }
                    foreEffect
                }
                // Open can still fail after a route is found, so its boolean result decides the
                // outcome.
                if (NativeRouteTable.open(bridge.container.context, key, params)) {
                    callContext.complete(Result.success(JSONObject()))
                } else {
                    callContext.complete(Result.failure(BridgeException.invalidParams("page not routable: $key")))
                }
            }
            1->{
                val url = request.requireString("url")
                val uri = runCatching { Uri.parse(url) }.getOrNull()
                val diffCase = uri?.scheme?.lowercase()
                if (uri == null || diffCase != "https") {
                    callContext.complete(Result.failure(BridgeException.invalidParams("only https url is allowed")))
                    return
                }
                // Any exception from startActivity, such as no app being able to view the link,
                // becomes error 5001 instead of escaping the handler.
                val started = runCatching {
                    bridge.container.context.startActivity(Intent(Intent.ACTION_VIEW, uri))
                }
                if (started.isSuccess) {
                    // Only the host is logged, not the full url with its path or query.
                    Logger.i("NavigatorBridge", "open external host=${uri.host}")
                    callContext.complete(Result.success(JSONObject()))
                } else {
                    Logger.e("NavigatorBridge", "system open failed host=${uri.host}")
                    callContext.complete(
                        Result.failure(
                            BridgeException(5001, "system open failed"),
                        ),
                    )
                }
            }
            else->{
                // A missing or non-boolean flag throws from requireBoolean before the container is
                // touched.
                bridge.container.setBackInterceptEnabled(request.requireBoolean("enabled"))
                callContext.complete(Result.success(JSONObject()))
            }
        }
    }
}
