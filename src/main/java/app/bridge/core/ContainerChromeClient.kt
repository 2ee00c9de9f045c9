/*
 * Routes popup window requests and page titles from the WebView to the container. Popups go
 * through the container's navigation callbacks, and a received title is shown in the hosting
 * activity's title bar unless that activity already has a preset title or is marked loaded.
 */
package app.bridge.core

import android.os.Message
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.velriria.funaudio.cosyvoice.ui.WebViewActivity

class ContainerChromeClient internal constructor(
    private val container: WebContainerView,
) : WebChromeClient() {
    override fun onCreateWindow(
        view: WebView,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?,
    ): Boolean {
        // The popup target is taken from the last hit test; with no link under the touch, the
        // request is declined.
        val url = view.hitTestResult.extra ?: return false
        var h = container.callbacks.interceptNavigation(url, true)
        // A popup that is not otherwise handled opens the url in a new container
        if (h is AllowLoad) h = OpenInNewContainer(url)
        when (h) {
            is OpenInNewContainer -> container.openContainer(h.url)
            is OpenExternal -> container.openExternalUrl(h.url)
            else -> Unit
        }
        // Returning false means the WebView never creates the popup itself; any opening happens
        // through the container above.
        return false
    }

    override fun onReceivedTitle(view: WebView, title: String?) {
        super.onReceivedTitle(view, title)
        if (title.isNullOrEmpty()) return
        val activity = (container.delegate ?: return) as WebViewActivity
        // A preset title, or a page already marked loaded, keeps the current title text.
        if (activity.presetTitle != null || activity.loaded) return
        activity.tvTitle.text = title
    }
}
