/*
 * Describes one container's page and its settings. isAllowedUrl decides whether a page URL may use
 * the bridge, and BridgeCallRunnable applies it to the current page before any api runs.
 */
package app.bridge.core

import android.net.Uri
import com.velriria.funaudio.cosyvoice.webcontainer.OffDomainPolicy
import com.velriria.funaudio.cosyvoice.webcontainer.WebContainerHostMode

/**
 * 容器配置：URL、host/路径白名单、滚动控制等。
 */
data class WebContainerConfig(
  val url: String,
  val allowedHosts: List<String>,
  val allowedPathPrefixes: List<String>,
  val allowedApis: List<String>? = null,
  @JvmField val scrollEnabled: Boolean = true,
  val loadTimeoutMs: Long = 15_000L,
  val localFallbackAsset: String? = "webbridge/fallback.html",
  val offDomainPolicy: OffDomainPolicy = OffDomainPolicy.ALLOW_IN_PLACE,
  val allowExternalSchemes: Boolean = false,
  val hostMode: WebContainerHostMode = WebContainerHostMode.PAGE,
  val backgroundColor: Int? = null,
) {
  internal fun isAllowedUrl(url: String?): Boolean {
    // An empty allowedHosts list denies every URL, and only the https scheme passes.
    if (allowedHosts.isEmpty() || url.isNullOrEmpty()) return false
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
    val host = uri.host?.lowercase() ?: return false
    val scheme = uri.scheme?.lowercase() ?: return false
    if (scheme != "https") return false
    // 以 "." 开头的规则同时匹配该域名本身及其子域名
    val hostOk = allowedHosts.any { allowed ->
      val a = allowed.lowercase()
      // Host and rule are compared lowercased: ".example.com" accepts example.com and
      // a.example.com but not badexample.com, because the suffix keeps its dot.
      if (a.startsWith(".")) host == a.substring(1) || host.endsWith(a) else host == a
    }
    if (!hostOk) return false
    if (allowedPathPrefixes.isEmpty()) return true
    val path = uri.path.orEmpty()
    // Prefixes are plain string prefixes, so "/app" also accepts "/apple".
    return allowedPathPrefixes.any { path.startsWith(it) }
  }
}
