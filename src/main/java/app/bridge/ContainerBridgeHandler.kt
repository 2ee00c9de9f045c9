/*
 * Serves the container namespace: one id returns device and layout info, and the others mark
 * content ready, accept a CSS-pixel content height, or set a web-chosen background colour. Each
 * branch reads or changes the shared container view and completes the call context exactly once.
 * Bad input either completes with an invalid-params failure or, where an argument is absent,
 * throws from the request accessors.
 */
package app.bridge

import android.graphics.Color
import android.os.Build
import android.view.WindowInsets
import app.bridge.core.BridgeHandler
import app.bridge.core.CallContext
import app.bridge.core.Invocation
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import app.bridge.args.BridgeRequest
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import kotlin.math.abs

internal class ContainerBridgeHandler(
    private val bridge: BridgeRegistrar,
    private val id: Int,
) : BridgeHandler {
    override fun handle(request: BridgeRequest, invocation: Invocation, callContext: CallContext) {
        when(id){
            0->{
                val container = bridge.container
                val insets = container.rootWindowInsets
                val density = container.resources.displayMetrics.density
                // Insets come in physical pixels and are divided by density into dp, e.g. a 96px
                // top bar at density 3 reports 32.
                val safeArea = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && insets != null) {
                    val bars = insets.getInsets(WindowInsets.Type.systemBars())
                    JSONObject()
                        .put("top", (bars.top / density).toInt())
                        .put("bottom", (bars.bottom / density).toInt())
                        .put("left", (bars.left / density).toInt())
                        .put("right", (bars.right / density).toInt())
                } else {
                    // Before API 30, or while the view is not attached and has no insets, every
                    // edge is reported as 0.
                    JSONObject()
                        .put("top", 0)
                        .put("bottom", 0)
                        .put("left", 0)
                        .put("right", 0)
                }
                val info = JSONObject()
                    .put("os", "Android")
                    .put("osVersion", Build.VERSION.RELEASE.orEmpty())
                    .put("brand", Build.BRAND.orEmpty())
                    .put("model", Build.MODEL.orEmpty())
                    .put("appVersion", "2.4.1")
                    .put("buildId", "24")
                    .put("theme", if (container.isDarkMode()) "dark" else "light")
                    .put(
                        "language",
                        container.resources.configuration.locales.get(0).toLanguageTag(),
                    )
                    .put("safeArea", safeArea)
                    .put("containerVersion", 1)
                    .put("hostMode", container.config.hostMode.key)
                    .put("capabilities", JSONArray(container.bridge.handlers.keys.toList()))
                callContext.complete(Result.success(info))
            }
            1->{
                bridge.container.onContentReady()
                callContext.complete(Result.success(JSONObject()))
            }
            2->{
                // A missing or non-numeric height throws rather than completing the call context.
                val v = request.optDouble("height")
                    ?: throw BridgeException.invalidParams("`height` must be a number")
                // NaN fails every comparison, so the isFinite check is what rejects NaN as well as
                // infinities.
                if (v <= 0.0 || !v.isFinite()) {
                    callContext.complete(Result.failure(BridgeException.invalidParams("`height` must be > 0")))
                    return
                }
                val container = bridge.container
                // Converts to physical pixels and truncates, e.g. 200.5 at density 2.75 gives
                // 551.375 and stores 551.
                val px = (v * container.resources.displayMetrics.density).toInt().coerceAtLeast(0)
                // Skipping an unchanged height avoids a needless layout pass on every repeated
                // report.
                if (abs(px - container.reportedContentHeightPx) >= 1) {
                    container.reportedContentHeightPx = px
                    container.requestLayout()
                }
                callContext.complete(Result.success(JSONObject()))
            }
            else->{
                val raw = request.requireString("color")
                val color = parseArgb(raw)
                if (color == null) {
                    callContext.complete(Result.failure(BridgeException.invalidParams("illegal color: $raw")))
                    return
                }
                val container = bridge.container
                // Marks the background as web-controlled before painting it, so other container
                // code that checks this flag can see it.
                container.backgroundOwnedByWeb = true
                container.setBackgroundColor(color)
                // The WebView is made transparent so the container's colour shows through behind
                // the page.
                container.webView.setBackgroundColor(Color.TRANSPARENT)
                Logger.i("ContainerBridge", "background color set by web")
                callContext.complete(Result.success(JSONObject()))
            }
        }
    }
    /**
     * Accepts "transparent", "#rrggbb" or "#rrggbbaa" in any letter case and returns null for
     * anything else, including short forms like "#abc".
     */
    private fun parseArgb(raw: String): Int? {
        val value = raw.trim().lowercase(Locale.ROOT)
        if (value == "transparent") return Color.TRANSPARENT
        if (!value.startsWith("#")) return null
        val hex = value.substring(1)
        if (hex.length != 6 && hex.length != 8) return null
        // The input was lowercased above, so only digits and a to f need to pass here.
        if (hex.any { !it.isDigit() && it !in 'a'..'f' }) return null
        val v = hex.toLong(16)
        // Six digits mean opaque RGB, e.g. "#336699" yields alpha 0xFF, red 0x33, green 0x66, blue
        // 0x99.
        return if (hex.length == 6) {
            Color.argb(
                0xFF,
                (v shr 16 and 0xFF).toInt(),
                (v shr 8 and 0xFF).toInt(),
                (v and 0xFF).toInt(),
            )
        } else {
            // Eight digits put alpha last, e.g. "#33669980" yields alpha 0x80 with the same red,
            // green and blue.
            Color.argb(
                (v and 0xFF).toInt(),
                (v shr 24 and 0xFF).toInt(),
                (v shr 16 and 0xFF).toInt(),
                (v shr 8 and 0xFF).toInt(),
            )
        }
    }
}
