/*
 * Applies title-bar bridge calls to the hosting WebViewActivity: visibility, title text, color
 * style with status bar icon contrast, and up to two right-hand buttons. Each action casts
 * host.activity to WebViewActivity and completes the callback synchronously. Right buttons copy
 * the title's text color when they are created, so a later setTitleBarStyle call does not recolor
 * existing buttons.
 */
package app.bridge

import android.graphics.Color
import android.view.View
import android.view.WindowInsetsController
import android.widget.TextView
import app.bridge.core.BridgeHandler
import app.bridge.core.CallContext
import app.bridge.core.Invocation
import app.bridge.core.TitleBarButtonSpec
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.MultiActionClickListener2
import com.velriria.funaudio.cosyvoice.ui.WebViewActivity
import com.velriria.funaudio.cosyvoice.webcontainer.BridgeException
import com.velriria.funaudio.cosyvoice.webcontainer.TitleBarStyle
import app.bridge.args.BridgeRequest
import bridgemodule.DataCardsBinding
import org.json.JSONObject

class TitleBarHandler(private val host: DataCardsBinding, private val action: Int) : BridgeHandler {

    override fun handle(request: BridgeRequest, invocation: Invocation, callback: CallContext) {
        when (action) {
            0 /* setTitleVisible */ -> {
        val activity = host.activity as WebViewActivity
        val visible = request.requireBoolean("visible")
        // GONE, unlike INVISIBLE, also frees the bar's layout space.
        activity.titleBar.visibility = if (visible) View.VISIBLE else View.GONE
        callback.complete(Result.success(JSONObject()))
    }
            1 /* setTitleText */ -> {
        val activity = host.activity as WebViewActivity
        val title = request.requireString("title")
        activity.loaded = true
        activity.tvTitle.text = title
        callback.complete(Result.success(JSONObject()))
    }
            2 /* setTitleBarStyle */ -> {
        val styleStr = request.requireString("style")
        // Matches the raw string exactly against each TitleBarStyle's value, so a difference in
        // case is rejected as unknown.
        val style = TitleBarStyle.values().firstOrNull { it.value == styleStr }
            ?: run {
                callback.complete(Result.failure(BridgeException.invalidParams("unknown style: $styleStr")))
                return
            }
        val activity = host.activity as WebViewActivity
        val statusBarStyle = request.optString("statusBarStyle")
        val titleColor = request.optString("titleColor")
        when (style) {
            TitleBarStyle.LIGHT -> {
                activity.titleBar.setBackgroundColor(Color.WHITE)
                activity.tvTitle.setTextColor(Color.BLACK)
            }
            TitleBarStyle.DARK -> {
                activity.titleBar.setBackgroundColor(Color.BLACK)
                activity.tvTitle.setTextColor(Color.WHITE)
            }
            // Only the background changes here; the title keeps whatever text color it already
            // had.
            TitleBarStyle.TRANSPARENT -> activity.titleBar.setBackgroundColor(Color.TRANSPARENT)
        }
        // Applied after the style, so a valid titleColor overrides the style's text color; an
        // unparseable color is silently ignored and the style's color stays.
        titleColor?.let {
            runCatching { Color.parseColor(it) }.getOrNull()?.let { c ->
                activity.tvTitle.setTextColor(c)
            }
        }
        // Without an explicit statusBarStyle, a dark title bar gets "light", every other style "dark".
        val resolvedStatusBarStyle = when {
            statusBarStyle != null -> statusBarStyle
            style == TitleBarStyle.TRANSPARENT -> "dark"
            else -> if (style == TitleBarStyle.DARK) "light" else "dark"
        }
        // A "dark" status bar style requests dark content: APPEARANCE_LIGHT_STATUS_BARS is set.
        // Any value other than "dark" clears it with appearance 0, giving light status bar
        // icons.
        val lightStatusIcon = resolvedStatusBarStyle != "dark"
        // On API 30 and up, the mask limits the change to the light-status-bar flag; the older
        // path assigns systemUiVisibility whole, replacing any other flags set there.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            activity.window.insetsController?.let { ctrl ->
                ctrl.setSystemBarsAppearance(if (lightStatusIcon) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS)
            }
        } else {
            @Suppress("DEPRECATION")
            activity.window.decorView.systemUiVisibility =
                if (lightStatusIcon) {
                    0
                } else {
                    View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                }
        }
        callback.complete(Result.success(JSONObject()))
    }
            else /* setTitleBarRightButtons */ -> {
        // A missing or non-array buttons value gives count 0, which clears all right buttons.
        val arr = (request.args.optJSONArray("buttons"))
        val count = arr?.length() ?: 0
        if (count > 2) {
            callback.complete(Result.failure(BridgeException.invalidParams("at most 2 right buttons")))
            return
        }
        // map is inline, so the returns inside exit handle itself. Every button is validated
        // before the container is touched, so a bad entry leaves the old buttons in place.
        val specs = (0 until count).map { idx ->
            val obj = arr!!.optJSONObject(idx)
                ?: run {
                    callback.complete(Result.failure(BridgeException.invalidParams("button[$idx] must be object")))
                    return
                }
            val iconKey = obj.optString("iconKey").takeIf { it.isNotEmpty() }
            val text = obj.optString("text").takeIf { it.isNotEmpty() }
            if (iconKey == null && text == null) {
                callback.complete(Result.failure(BridgeException.invalidParams("button needs iconKey or text")))
                return
            }
            // A missing or empty id falls back to the index, so [{"text":"Save"}] gets id "0".
            TitleBarButtonSpec(obj.optString("id").takeIf { it.isNotEmpty() } ?: idx.toString(), iconKey, text)
        }
        val activity = host.activity as WebViewActivity
        activity.rightButtonsContainer.removeAllViews()
        for (spec in specs) {
            // Text wins over iconKey. A button with no text and an iconKey not in toolbarActions
            // is skipped without error, though it is still counted in the log below.
            val label = spec.text ?: spec.iconKey?.takeIf { it in WebViewActivity.toolbarActions } ?: continue
            val tv = TextView(activity).apply {
                text = label; textSize = 15f; setTextColor(activity.tvTitle.currentTextColor)
                setPadding(24, 0, 0, 0); isClickable = true
                // Clicks are handled by MultiActionClickListener2 with action 2, which receives
                // the spec with its id.
                setOnClickListener(MultiActionClickListener2(2, activity, spec))
            }
            activity.rightButtonsContainer.addView(tv)
        }
        Logger.i("TitleBarBridge", "right buttons count=${specs.size}")
        callback.complete(Result.success(JSONObject()))
    }
        }
    }
}
