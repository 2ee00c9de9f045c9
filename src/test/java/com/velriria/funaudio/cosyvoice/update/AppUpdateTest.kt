/*
 * Serves the update configuration and an APK from a local `HttpServer` and drives update checks
 * against it. `/appconfig` returns whatever `config` holds when the request arrives. `/get/`
 * answers with a 302 redirect to `/files/` plus the same last path segment. `/files/` serves `apk`
 * only for names ending in "app.apk" and answers 404 otherwise. `policy()` builds the JSON. Tests
 * either feed it straight to `UpdateCheckCallback` or point the "appconfig.url" system property at
 * the server and start a check from AboutActivity. Those checks run off the main thread, so
 * `waitFor` polls for them.
 */
package com.velriria.funaudio.cosyvoice.update

import android.content.Intent
import android.os.Looper
import android.widget.CheckBox
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import app.tasks.UpdateCheckCallback
import com.google.android.material.button.MaterialButton
import com.sun.net.httpserver.HttpServer
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.AboutActivity
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * Each byte depends on its index, so a truncated or reordered download fails the byte-by-byte
     * comparison.
     */
    private val apk = ByteArray(20_000) { (it * 7).toByte() }
    /**
     * Read on each request, so a test sets it before starting a check.
     */
    private var config = ""
    /**
     * Port 0 lets the system pick a free port, and the server starts as soon as the test instance
     * is built. JUnit builds one instance per test method, and `stop()` closes that instance's
     * server.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/appconfig") { ex -> reply(ex, 200, config.toByteArray()) }
        createContext("/get/") { ex ->
            ex.responseHeaders.add("Location", base() + "/files/" + ex.requestURI.path.substringAfterLast('/'))
            reply(ex, 302, ByteArray(0))
        }
        createContext("/files/") { ex ->
            if (ex.requestURI.path.endsWith("app.apk")) reply(ex, 200, apk) else reply(ex, 404, ByteArray(0))
        }
        start()
    }

    private fun reply(ex: com.sun.net.httpserver.HttpExchange, code: Int, body: ByteArray) {
        // A length of -1 tells the server there is no body. An empty reply closes the exchange
        // directly, while closing the response stream ends a reply that has a body.
        ex.sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) ex.responseBody.use { it.write(body) } else ex.close()
    }

    private fun base(): String = "http://127.0.0.1:" + server.address.port

    /**
     * Only the platform, the two thresholds, the skip flag and the URL vary; the latest version is
     * always 9.0.0.
     */
    private fun policy(force: String, recommend: String, allowSkip: Boolean = true, platform: String = "android", url: String = "") =
        """{"containsUpdatePolicy":true,"update":{"platform":"$platform","latestVersion":"9.0.0",
        "forceUpdateBelowVersion":"$force","recommendUpdateBelowVersion":"$recommend","allowSkipRecommendUpdate":$allowSkip,
        "downloadUrl":"$url","releaseNotes":{"en-US":{"title":"Version 9","content":"Faster","items":["New keys"]}}}}"""

    /**
     * Up to 500 rounds, each idling the main looper and then sleeping 10 ms, so results posted
     * from background threads are delivered. The wait lasts at least about 5 s before it fails.
     */
    private fun waitFor(what: String, cond: () -> Boolean) {
        for (i in 0 until 500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (cond()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @After
    fun stop() {
        // Clears the property so later tests do not reach this server.
        System.clearProperty("appconfig.url")
        server.stop(0)
    }

    @Test
    fun policyRulesPickNoneRecommendOrForceAndHonourTheSkippedVersion() {
        val ctx = RuntimeEnvironment.getApplication()
        // Calls `onResult` directly, with no network, and captures the callback's first argument.
        // If the callback never fires, the cast of null to `UpdateType` throws.
        fun check(rc: Int, body: String?, force: Boolean = false): UpdateType {
            var got: Any? = null
            UpdateCheckCallback(ctx, force, object : callbacks.BiCallback {
                override fun invoke(p1: Any?, p2: Any?): Any? { got = p1; return Unit }
            }).onResult(rc, body)
            shadowOf(Looper.getMainLooper()).idle()
            return got as UpdateType
        }
        // A failure code or a body without a policy yields NONE, and so does a policy for another
        // platform, however high its thresholds.
        assertEquals(UpdateType.NONE, check(-1, null))
        assertEquals(UpdateType.NONE, check(0, """{"containsUpdatePolicy":false}"""))
        assertEquals(UpdateType.NONE, check(0, policy("9.0.0", "9.0.0", platform = "ios")))
        // Recommend at 2.4.1 gives NONE while "2.10" gives RECOMMEND, so the running version is at
        // least 2.4.1 and below 2.10. That only holds if versions compare segment by segment as
        // numbers, where 10 is greater than 4.
        assertEquals(UpdateType.NONE, check(0, policy("1.0.0", "2.4.1")))
        assertEquals(UpdateType.FORCE, check(0, policy("3.0", "9.0.0")))
        assertEquals(UpdateType.RECOMMEND, check(0, policy("0.0.0", "2.10")))
        // When skipping is not allowed, a recommendation becomes FORCE.
        assertEquals(UpdateType.FORCE, check(0, policy("0.0.0", "2.10", allowSkip = false)))

        AppPreferences.getTutorialPrefs(ctx).edit().putString("skipped_update_version", "2.10").commit()
        // A skipped version suppresses only that exact recommendation: 2.11 is still offered, and
        // a check made with `force` ignores the skip.
        assertEquals(UpdateType.NONE, check(0, policy("0.0.0", "2.10")))
        assertEquals(UpdateType.RECOMMEND, check(0, policy("0.0.0", "2.11")))
        assertEquals(UpdateType.RECOMMEND, check(0, policy("0.0.0", "2.10"), force = true))
    }

    private fun checkFromAbout(): Pair<AboutActivity, AppUpdateDialogFragment> {
        // Set before the activity is built, so its check reaches this server.
        System.setProperty("appconfig.url", base() + "/appconfig")
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.binding.row8.root.performClick()
        var dialog: AppUpdateDialogFragment? = null
        waitFor("update dialog") {
            // The dialog is shown asynchronously, so the lambda polls the fragment manager for its
            // tag.
            dialog = about.supportFragmentManager.findFragmentByTag("AppUpdateDialog") as AppUpdateDialogFragment?
            dialog != null
        }
        return about to dialog!!
    }

    @Test
    fun foundUpdateDownloadsThroughTheRedirectAndHandsTheApkToTheInstaller() {
        // The URL goes through `/get/`, so the download must follow the 302 redirect.
        config = policy("0.0.0", "9.0.0", url = base() + "/get/app.apk")
        val (about, dialog) = checkFromAbout()
        assertEquals(UpdateType.RECOMMEND, dialog.updateType)
        dialog.requireView().findViewById<MaterialButton>(R.id.btn_confirm).performClick()
        waitFor("install intent") { shadowOf(about).peekNextStartedActivity() != null }

        // The download is saved as "app-update.apk" in the "update" external files directory, with
        // exactly the bytes served.
        val file = File(about.getExternalFilesDir("update"), "app-update.apk")
        assertArrayEquals(apk, file.readBytes())
        val install = shadowOf(about).nextStartedActivity
        // The installer is opened with ACTION_VIEW, the APK MIME type and a data URI for the file.
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertNotNull(install.data)
    }

    @Test
    fun skipBoxStoresTheRecommendedVersionTheCheckSkips() {
        config = policy("0.0.0", "9.0.0")
        val (about, dialog) = checkFromAbout()
        val skip = dialog.requireView().findViewById<CheckBox>(R.id.cb_skip)
        val prefs = AppPreferences.getTutorialPrefs(about)
        skip.performClick()
        // Checking the box stores the recommended version.
        assertEquals("9.0.0", prefs.getString("skipped_update_version", null))
        skip.performClick()
        // Unchecking writes an empty string; the key is not removed, since a removed key would
        // read back as the null default.
        assertEquals("", prefs.getString("skipped_update_version", null))
    }

    @Test
    fun failedDownloadAfterRedirectOffersRetry() {
        // Both thresholds are at 9.0.0, so the check is FORCE, and the redirected path ends in a
        // 404.
        config = policy("9.0.0", "9.0.0", url = base() + "/get/missing.apk")
        val (_, dialog) = checkFromAbout()
        assertEquals(UpdateType.FORCE, dialog.updateType)
        val view = dialog.requireView()
        view.findViewById<MaterialButton>(R.id.btn_confirm).performClick()
        waitFor("failure") { view.findViewById<TextView>(R.id.tv_progress).text.toString() == dialog.getString(R.string.update_dialog_download_failed) }
        // After the failure, the confirm button becomes Retry.
        assertEquals(dialog.getString(R.string.update_dialog_btn_retry), view.findViewById<MaterialButton>(R.id.btn_confirm).text.toString())
    }
}
