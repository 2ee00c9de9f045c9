/*
 * Drives WebViewActivity's web container and its JavaScript bridge without a real engine. open()
 * builds the activity with a page URL and finds the WebContainerView in the activity's slot. It
 * then plays the engine by calling onPageStarted and onPageFinished on the shadow's client,
 * scrapes the nonce the container injects, and keeps the registered JsMessenger. call() posts a
 * JSON message the way the page script would, runs the looper and parses the reply out of the last
 * evaluated JavaScript. The shadow keeps only the most recent script, so every reply or event has
 * to be read before another call or event overwrites it.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import app.bridge.core.AllowLoad
import app.bridge.core.BlockLoad
import app.bridge.core.JsMessenger
import app.bridge.core.WebContainerView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import shadows.ShadowStat
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    /**
     * A URL the bridge accepts; bridgeRefusals shows that moving to another host removes the
     * interface.
     */
    private val page = "https://static.qwentype.com/security/help.html"
    private lateinit var controller: ActivityController<WebViewActivity>
    private lateinit var activity: WebViewActivity
    private lateinit var web: WebView
    private lateinit var messenger: JsMessenger
    /**
     * Filled in by open(). A message whose nonce does not match gets no reply at all.
     */
    private var nonce = ""
    /**
     * Pre-incremented on every call, so the ids run "c1", "c2" and so on, and reply() can tell
     * this call's answer from an older one.
     */
    private var seq = 0

    /**
     * idleFor 100 ms, rather than idle(), also runs tasks posted with a short delay.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    /**
     * The WebView's parent is the container, which holds config, callbacks and the background
     * state.
     */
    private fun container() = web.parent as WebContainerView
    private fun evaluated() = shadowOf(web).lastEvaluatedJavascript

    @Before
    fun open() {
        // Frame callbacks then run only when the test advances the main looper's clock.
        ShadowChoreographer.setPaused(true)
        val intent = Intent().putExtra("extra_url", page).putExtra("extra_title", "Help")
        controller = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup()
        activity = controller.get()
        // The activity puts a single WebContainerView at index 0 of its slot.
        web = activity.slot.let { (it.getChildAt(0) as WebContainerView).webView }
        // The WebView engine's part: the page starts (the container injects nonce and SDK) and finishes.
        shadowOf(web).webViewClient.onPageStarted(web, page, null)
        // Takes the quoted value assigned to the nonce variable in the injected script; !! makes
        // setup fail if nothing was injected.
        nonce = Regex("__cvBridgeNonce__ = \"([^\"]+)\"").find(evaluated())!!.groupValues[1]
        shadowOf(web).webViewClient.onPageFinished(web, page)
        // Read after the page finishes loading; the container registers the messenger under the
        // name __cvBridgeNative__.
        messenger = shadowOf(web).getJavascriptInterface("__cvBridgeNative__") as JsMessenger
    }

    /** Posts a call as bridge-sdk.js does and returns the container's reply envelope. */
    private fun call(api: String, args: JSONObject = JSONObject(), nonce: String = this.nonce): JSONObject {
        val callId = "c${++seq}"
        messenger.postMessage(JSONObject().put("callId", callId).put("api", api).put("nonce", nonce).put("args", args).toString())
        idle()
        // !! fails the test when the last script is not a reply to this callId, for example when
        // the nonce was wrong or an event came afterwards.
        return reply(callId)!!
    }

    private fun reply(callId: String): JSONObject? {
        // The anchored pattern only matches a full response call, and the greedy group keeps
        // nested JSON intact up to the final ");".
        val m = Regex("^window\\.__cvBridge__\\.__onResponse\\((.*)\\);$").find(evaluated()) ?: return null
        // Returns null when the latest reply belongs to another callId, so a missing answer cannot
        // be confused with an earlier one.
        return JSONObject(m.groupValues[1]).takeIf { it.getString("callId") == callId }
    }

    /**
     * Fails with an exception when the last script was a response rather than an event.
     */
    private fun event(): JSONObject =
        JSONObject(Regex("^window\\.__cvBridge__\\.__onEvent\\((.*)\\);$").find(evaluated())!!.groupValues[1])

    @Test
    fun pageOpensWithTitleSdkHandshakeAndLifecycleEvents() {
        assertEquals(page, shadowOf(web).lastLoadedUrl)
        assertEquals("Help", activity.tvTitle.text.toString())
        // After the page finishes, bridgeReady is the last script until the next call replaces it.
        assertEquals("bridgeReady", event().getString("event"))
        val hs = call("__handshake")
        assertEquals(0, hs.getInt("code"))
        assertTrue(hs.getJSONObject("data").getJSONArray("capabilities").toString().contains("titleBar.setRightButtons"))
        // Pausing and resuming the activity each send one lifecycle event to the page.
        controller.pause()
        assertEquals("appBackground", event().getString("event"))
        controller.resume()
        assertEquals("appForeground", event().getString("event"))
    }

    @Test
    fun containerCalls() {
        val info = call("container.getInfo").getJSONObject("data")
        assertEquals("light", info.getString("theme")); assertEquals("page", info.getString("hostMode"))
        // The color string is read as RRGGBBAA, so "#ff000080" is red ff, green 00, blue 00 and
        // alpha 80, which equals argb(0x80, 0xff, 0, 0) as checked below.
        assertEquals(0, call("container.setBackgroundColor", JSONObject().put("color", "#ff000080")).getInt("code"))
        assertTrue(container().backgroundOwnedByWeb)
        assertEquals(Color.argb(0x80, 0xff, 0, 0), (container().background as android.graphics.drawable.ColorDrawable).color)
        // A negative height is refused with 1003, the same code that the other refused arguments
        // get further down.
        assertEquals(1003, call("container.setContentHeight", JSONObject().put("height", -1)).getInt("code"))
        assertEquals(0, call("container.contentReady").getInt("code"))
    }

    @Test
    fun navigatorCalls() {
        // Only some params are passed on: unlock_style_id becomes an extra on the MainActivity
        // intent, while token is dropped.
        val r = call("navigator.openPage", JSONObject().put("page", "skill_style")
            .put("params", JSONObject().put("unlock_style_id", "s1").put("token", "x")))
        assertEquals(0, r.getInt("code"))
        val started = shadowOf(activity.application).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
        assertEquals("skill_style", started.getStringExtra("navigate_to"))
        assertEquals("s1", started.getStringExtra("unlock_style_id")); assertNull(started.getStringExtra("token"))
        // openExternal refuses this plain http URL with 1003.
        assertEquals(1003, call("navigator.openExternal", JSONObject().put("url", "http://a.test")).getInt("code"))
        // With interception on, back sends a backPressed event to the page and the activity stays
        // open.
        call("navigator.setBackInterceptEnabled", JSONObject().put("enabled", true))
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("backPressed", event().getString("event")); assertFalse(activity.isFinishing)
        call("navigator.closeSelf")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun shareInvoke() {
        // A text share starts an ACTION_CHOOSER whose wrapped intent carries the text as
        // EXTRA_TEXT.
        assertEquals(0, call("share.invoke", JSONObject().put("type", "text").put("text", "hi")).getInt("code"))
        val chooser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("hi", chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT))
        // The same share with channel "other" is refused with 4001.
        assertEquals(4001, call("share.invoke", JSONObject().put("type", "text").put("text", "hi").put("channel", "other")).getInt("code"))
    }

    @Test
    fun uiCalls() {
        assertEquals(0, call("ui.toast", JSONObject().put("text", "saved")).getInt("code"))
        // showLoading adds an overlay as the container's second child, and hideLoading removes it
        // again.
        call("ui.showLoading", JSONObject().put("text", "wait"))
        assertEquals(2, container().childCount)
        call("ui.hideLoading")
        assertEquals(1, container().childCount)
        // Posted by hand instead of through call(), because the reply only arrives after the
        // dialog's button is pressed.
        messenger.postMessage(JSONObject().put("callId", "m").put("api", "ui.confirm").put("nonce", nonce)
            .put("args", JSONObject().put("message", "Sure?")).toString())
        idle()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button produces confirmed true in the reply for callId "m".
        assertTrue(reply("m")!!.getJSONObject("data").getBoolean("confirmed"))
    }

    @Test
    fun titleBarCallsAndButtonTap() {
        call("titleBar.setTitle", JSONObject().put("title", "Notice"))
        assertEquals("Notice", activity.tvTitle.text.toString())
        // A dark bar gets light status bar icons, a light bar dark ones.
        val lightIcons = android.view.WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
        call("titleBar.setStyle", JSONObject().put("style", "dark"))
        assertEquals(Color.WHITE, activity.tvTitle.currentTextColor)
        assertEquals(0, activity.window.insetsController!!.systemBarsAppearance and lightIcons)
        call("titleBar.setStyle", JSONObject().put("style", "light"))
        assertEquals(lightIcons, activity.window.insetsController!!.systemBarsAppearance and lightIcons)
        // Each button needs an id and a text, and tapping the button sends titleBarButtonTap with
        // that id in the payload.
        call("titleBar.setRightButtons", JSONObject().put("buttons", org.json.JSONArray().put(JSONObject().put("id", "help").put("text", "Help"))))
        (activity.rightButtonsContainer.getChildAt(0) as TextView).performClick()
        // Both event() reads see the same script, because nothing runs between them.
        assertEquals("titleBarButtonTap", event().getString("event")); assertEquals("help", event().getJSONObject("payload").getString("id"))
        call("titleBar.setVisible", JSONObject().put("visible", false))
        assertEquals(View.GONE, activity.titleBar.visibility)
    }

    @Test
    fun logAndTrackWithWhitelist() {
        assertEquals(0, call("log.write", JSONObject().put("level", "i").put("tag", "page").put("message", "hello")).getInt("code"))
        // Reset here so that the count at the end only covers the track calls below.
        ShadowStat.reset()
        assertEquals(0, call("track.event", JSONObject().put("name", "click").put("eventId", 110)
            .put("params", JSONObject().put("position", "banner"))).getInt("code"))
        // An event is recorded as name#eventId followed by its bracketed keys and values.
        assertEquals("click#110 [position]=[banner]", ShadowStat.pending.last())
        // An eventId that is not on the whitelist (999) and a param key that is not on it
        // (user_id) are both refused with 1003 and record nothing, which leaves one click# entry.
        assertEquals(1003, call("track.event", JSONObject().put("name", "click").put("eventId", 999)).getInt("code"))
        assertEquals(1003, call("track.event", JSONObject().put("name", "click").put("eventId", 110)
            .put("params", JSONObject().put("user_id", "7"))).getInt("code"))
        assertEquals(1, ShadowStat.pending.count { it.startsWith("click#") })
    }

    @Test
    fun bridgeRefusals() {
        // A message of 300,000 characters is refused with 1004, and an unknown api gets 1002.
        assertEquals(1004, call("log.write", JSONObject().put("message", "x".repeat(300_000))).getInt("code"))
        assertEquals(1002, call("nope.method").getInt("code"))
        // A wrong nonce gets no reply at all.
        messenger.postMessage(JSONObject().put("callId", "n").put("api", "container.getInfo").put("nonce", "bad").toString())
        idle()
        assertNull(reply("n"))
        // The page navigated off the allow-list while a script still holds the interface.
        shadowOf(web).webViewClient.onPageStarted(web, "https://other.test/x", null)
        assertNull(shadowOf(web).getJavascriptInterface("__cvBridgeNative__"))
        assertEquals(2001, call("container.getInfo").getInt("code"))
    }

    @Test
    fun loadErrorAndTimeoutShowTheFallbackPage() {
        // A load error loads the fallback page bundled in the app's assets.
        container().handleLoadError("net::ERR_FAILED")
        assertEquals("file:///android_asset/webbridge/fallback.html", shadowOf(web).lastLoadedUrl)
        activity.loadIntent(Intent().putExtra("extra_url", page))
        // Read again so that the next assertion checks whatever WebView the container holds after
        // the new load.
        web = container().webView
        // No page-finished callback is played after loadIntent, so within 16 s of looper time the
        // load times out and shows the fallback page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals("file:///android_asset/webbridge/fallback.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun navigationPolicy() {
        // Other hosts are allowed only when the second argument is true. The intent scheme and the
        // app's own scheme are blocked, and the latter first starts MainActivity with the page as
        // navigate_to.
        val policy = container().callbacks
        assertEquals(AllowLoad, policy.interceptNavigation("https://static.qwentype.com/security/b", true))
        assertEquals(AllowLoad, policy.interceptNavigation("https://other.test/", true))
        assertEquals(BlockLoad, policy.interceptNavigation("https://other.test/", false))
        assertEquals(BlockLoad, policy.interceptNavigation("intent://x", true))
        assertEquals(BlockLoad, policy.interceptNavigation("cosyvoice://navigate?page=hotword_share", true))
        assertEquals("hotword_share", shadowOf(activity.application).nextStartedActivity.getStringExtra("navigate_to"))
    }

    @Test
    fun aPopupOpensItsLinkInANewContainerAndNeverGetsAWindow() {
        // onCreateWindow returns false in both cases, so the page never gets a popup window. The
        // link is taken from the hit-test result under the touch.
        val chrome = shadowOf(web).webChromeClient
        // No link under the touch: nothing opens.
        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null))
        assertFalse(chrome.onCreateWindow(web, false, true, null))
        assertNull(shadowOf(activity.application).nextStartedActivity)

        shadowOf(web).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.test/a"))
        assertFalse(chrome.onCreateWindow(web, false, true, null))
        val next = shadowOf(activity.application).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertEquals("https://other.test/a", next.getStringExtra("extra_url"))
    }

    @Test
    fun aContainerWhoseConfigTurnsScrollingOffSwallowsMoves() {
        // The arguments are downTime, eventTime, action, x, y and metaState.
        val move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5f, 5f, 0)
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0)
        assertFalse(shadowOf(web).onTouchListener.onTouch(web, move))
        // A container built from a copy of the config with scrolling off consumes moves (true) but
        // lets downs through (false), whereas the default container lets moves through.
        val locked = WebContainerView(activity, container().config.copy(scrollEnabled = false), null).webView
        assertTrue(shadowOf(locked).onTouchListener.onTouch(locked, move))
        assertFalse(shadowOf(locked).onTouchListener.onTouch(locked, down))
    }
}
