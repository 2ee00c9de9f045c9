package app.navigation

import app.bridge.core.AllowLoad
import app.bridge.core.BlockLoad
import app.bridge.core.NativeRouteTable
import app.bridge.core.OpenInNewContainer
import app.bridge.core.WebContainerConfig
import android.net.Uri
import com.velriria.funaudio.cosyvoice.tools.Logger
import java.util.Locale
import kotlin.NoWhenBranchMatchedException

/**
 * The three untyped slots hold different types depending on the caller.
 * (Build copy: the web container's navigation policy only; the interceptor lists, events and
 * account-bind callback are SDK internals, and the full file is in src/pending.)
 */
class HybridInterceptor() {
    private var firstList: Any? = null
    private var thirdList: Any? = null
    private var secondList: Any? = null

    constructor(first: Any?, second: Any?, third: Any?) : this() {
        firstList = first
        secondList = second
        thirdList = third
    }

    /**
     * Decides how the web container handles a navigation to the given url:
     * custom schemes are routed to native pages, off-domain http(s) urls follow the container's policy.
     */
    fun interceptNavigation(url: String, isMainFrame: Boolean): HighlightText {
        // The scheme is lowercased with Locale.ROOT, so "HTTPS" matches "https" under any default
        // locale. A parse failure or a missing scheme gives "".
        val scheme = runCatching { Uri.parse(url).scheme?.lowercase(Locale.ROOT) }.getOrNull() ?: ""
        // Default is blocking, so every early return below blocks.
        var decision: HighlightText = BlockLoad
        if (NativeRouteTable.customSchemes.contains(scheme)) {
            // The URL needs host "navigate" and a page parameter, e.g.
            // <scheme>://navigate?page=home gives "home".
            val page = runCatching { Uri.parse(url) }.getOrNull()?.let { uri ->
                val uriScheme = uri.scheme?.lowercase(Locale.ROOT)
                if (uriScheme != null && NativeRouteTable.customSchemes.contains(uriScheme) &&
                    uri.host?.lowercase(Locale.ROOT) == "navigate"
                ) uri.getQueryParameter("page") else null
            }
            if (page == null) {
                Logger.e("WebNavInterceptor", "custom scheme without page: $scheme")
                return decision
            }
            if (NativeRouteTable.find(page) == null) {
                Logger.e("WebNavInterceptor", "page not in route table: $page")
                return decision
            }
            val params = emptyMap<String, String>()
            // The executor from thirdList gets empty params. Its result is only logged, and this
            // branch always returns BlockLoad, so the web view never loads the URL itself.
            val routeExecutor = this.thirdList as ((String, Map<String, String>) -> Boolean)?
            if (!(routeExecutor?.invoke(page, params) ?: false)) {
                Logger.e("WebNavInterceptor", "native route not executed page=$page")
            }
        } else {
            // Non-custom schemes go to the host handler first. If it consumes the URL, navigation
            // is blocked.
            val hostHandler = this.secondList as ((String) -> Boolean)?
            val consumed = hostHandler?.invoke(url) ?: false
            if (consumed) {
                Logger.d(
                    "WebNavInterceptor",
                    "host consumed navigation host=" + runCatching { Uri.parse(url).host }.getOrNull()
                )
                return decision
            }
            val isHttp = scheme == "http"
            val config = this.firstList as WebContainerConfig?
            if (isHttp || scheme == "https") {
                // firstList must hold a non-null WebContainerConfig here, otherwise !! throws.
                if (config!!.isAllowedUrl(url)) {
                    return AllowLoad
                }
                // Off-domain sub-frames are always rejected, whatever the policy.
                if (!isMainFrame) {
                    Logger.e(
                        "WebNavInterceptor",
                        "reject sub frame off-domain host=" + runCatching { Uri.parse(url).host }.getOrNull()
                    )
                    return decision
                }
                // Branches on ordinal: 0 rejects, 1 opens a new container, 2 allows in place.
                // Reordering the enum constants changes behaviour. Any other ordinal throws.
                when (config.offDomainPolicy.ordinal) {
                    0 -> Logger.e(
                        "WebNavInterceptor",
                        "reject off-domain host=" + runCatching { Uri.parse(url).host }.getOrNull()
                    )
                    1 -> {
                        Logger.i(
                            "WebNavInterceptor",
                            "open off-domain in new container host=" + runCatching { Uri.parse(url).host }.getOrNull()
                        )
                        decision = OpenInNewContainer(url)
                    }
                    2 -> {
                        Logger.w(
                            "WebNavInterceptor",
                            "allow off-domain in place without bridge host=" + runCatching { Uri.parse(url).host }.getOrNull()
                        )
                        decision = AllowLoad
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                return decision
            }
            // Schemes other than http(s) are blocked.
            Logger.e("WebNavInterceptor", "drop non-http scheme=$scheme")
        }
        return decision
    }
}
