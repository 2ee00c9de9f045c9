/*
 * Holds two Robolectric suites for the debug tools. DebugSettingsTest opens the debug page the way
 * a user reaches it from About. It checks the log level spinner, the tutorial-flag reset buttons,
 * and the environment switch, which writes the chosen environment and kills the process.
 * LatencyRunTest runs the server latency measurement against a local JDK HttpServer whose handler
 * counts requests and can fail or hold one. It then reads the run state, the saved JSON report and
 * the uploaded copy. It also checks that signing out ends a run and that the report summary counts
 * only successes.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.os.Looper
import android.os.Process
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.sun.net.httpserver.HttpServer
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppLauncher
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DeviceMetadata
import com.velriria.funaudio.cosyvoice.LatencyReport
import com.velriria.funaudio.cosyvoice.NetworkMetrics
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Sample
import com.velriria.funaudio.cosyvoice.tools.Logger
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import shadows.ShadowAccountManager
import shadows.ShadowFeedbackManager
import java.io.File
import java.net.InetSocketAddress

/** Debug settings, opened from About's five taps on the version row. */
@RunWith(RobolectricTestRunner::class)
class DebugSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The five version-row taps are made only when AppPreferences says debug mode is off, as it
     * may already be on in this process. The debug row then starts the page, and its intent is
     * used to build the activity.
     */
    private fun openFromAbout(): DebugSettingsActivity {
        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get().also { idle() }
        if (!AppPreferences.isDebugMode(about)) repeat(5) { about.binding.versionRow.root.performClick() }
        about.binding.debugRow.root.performClick()
        val intent = shadowOf(about).nextStartedActivity
        return Robolectric.buildActivity(DebugSettingsActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun logLevelIsSetAndTutorialFlagsAreCleared() {
        val debug = openFromAbout()
        // Spinner position 4 sets Logger.level to ERROR.
        debug.findViewById<Spinner>(R.id.debug_log_level).setSelection(4)
        idle()
        assertEquals(Logger.Level.ERROR, Logger.level)
        // Logger.level is process-wide, so it is put back to VERBOSE to keep the change out of
        // later tests.
        Logger.level = Logger.Level.VERBOSE

        val prefs = AppPreferences.getTutorialPrefs(app)
        prefs.edit().putBoolean("onboarding_completed", true).putBoolean("swipe_guide_shown", true).commit()
        // Each clear button removes only its own key: the onboarding clear leaves
        // swipe_guide_shown, which the keyboard-guide clear then removes.
        debug.findViewById<View>(R.id.debug_clear_onboarding).performClick()
        assertTrue(prefs.contains("swipe_guide_shown") && !prefs.contains("onboarding_completed"))
        debug.findViewById<View>(R.id.debug_clear_keyboard_guide).performClick()
        assertTrue(!prefs.contains("swipe_guide_shown"))
    }

    @Test
    fun pickedEnvironmentIsWrittenOnConfirmAndTheProcessEnds() {
        val debug = openFromAbout()
        debug.findViewById<View>(R.id.debug_env_row).performClick()
        idle()
        // The environment list is a dialog fragment found by tag; its rows live in the dialog
        // window's decor view, not the activity's.
        val sheet = debug.supportFragmentManager.findFragmentByTag("env_selection") as DialogFragment
        clickText(sheet.requireDialog().window!!.decorView, app.getString(R.string.env_pre))
        idle()
        val confirm = debug.supportFragmentManager.findFragmentByTag("env_switch_confirm") as DialogFragment
        confirm.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        idle()
        // The choice is written under env_override in app_setting_prefs only after the confirm,
        // and then the process is killed so the next start reads it; ShadowProcess records the
        // kill instead of ending the JVM.
        assertEquals("pre", app.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).getString("env_override", ""))
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
    }

    /**
     * Finds a TextView whose text equals text, walks up to the nearest ancestor with a click
     * listener and clicks it; returns false when no view matches. The loop expects some ancestor
     * to have a listener.
     */
    private fun clickText(view: View, text: String): Boolean {
        if (view is TextView && view.text.toString() == text) {
            var v: View = view
            while (!v.hasOnClickListeners()) v = v.parent as View
            return v.performClick()
        }
        // Searches children depth first and stops at the first successful click.
        return view is android.view.ViewGroup && (0 until view.childCount).any { clickText(view.getChildAt(it), text) }
    }
}

/** The server latency run against a server on this machine, and the report it writes. */
@RunWith(RobolectricTestRunner::class)
class LatencyRunTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun runSamplesTheServerTenTimesThenSavesAndUploadsTheReport() {
        var requests = 0
        // Port 0 lets the OS pick a free port; the port is read back for stats.url, so runs never
        // collide on a fixed port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v1/stat/usage") { ex ->
            // The fourth request fails on the server's side.
            val status = if (++requests == 4) 500 else 200
            // Content length 2 matches the two-byte JSON body written next.
            ex.sendResponseHeaders(status, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        // Points the app's statistics URL at the local server; the finally block clears it so
        // other tests are unaffected.
        System.setProperty("stats.url", "http://127.0.0.1:${server.address.port}")
        try {
            // Prepared before the page starts: an agreed privacy policy, an initialized app and a
            // signed-in account.
            AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
            AppLauncher.ensureInitialized(app)
            ShadowAccountManager.signIn("u-1")
            val debug = Robolectric.buildActivity(DebugSettingsActivity::class.java).setup().get()
            debug.findViewById<EditText>(R.id.et_debug_latency_id).setText("office wifi")
            debug.findViewById<View>(R.id.debug_latency_start).performClick()
            // The run works off the main thread, so the test drains the main looper in a loop
            // until the upload reports success or 20 s pass; on a timeout the assertions below
            // fail.
            val deadline = System.currentTimeMillis() + 20_000
            while (debug.latency.state.oss != "success" && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            val state = debug.latency.state
            // Ten samples with one request each, the fourth failing, give 10 requests and 9
            // successes.
            assertEquals(10, requests)
            // The three steps report in turn: saved locally, submitted, then uploaded.
            assertEquals(listOf("saved", "submitted", "success"), listOf(state.local, state.sls, state.oss))
            // The report is saved as network-diagnostics/<runId>.json under filesDir, and the
            // state records that path.
            val file = File(app.filesDir, "network-diagnostics/${state.runId}.json")
            assertEquals(file.absolutePath, state.localPath)
            val report = JSONObject(file.readText())
            assertEquals(10, report.getJSONArray("samples").length())
            assertEquals(9, report.getInt("succeeded"))
            // Sample 3 is the fourth request; an HTTP 500 is recorded as api_error, with the
            // status as result_code.
            assertEquals("api_error", report.getJSONArray("samples").getJSONObject(3).getString("outcome"))
            assertEquals(500, report.getJSONArray("samples").getJSONObject(3).getInt("result_code"))
            assertEquals("office wifi", report.getString("network_note"))
            // The uploaded report equals the saved file text and is stored under network-<runId>.
            assertEquals(file.readText(), ShadowFeedbackManager.reports["network-${state.runId}"])
            // Once the run ends, a new run can be started.
            assertTrue(state.canStart)
        } finally {
            server.stop(0)
            System.clearProperty("stats.url")
        }
    }

    @Test
    fun signingOutEndsARunningRunAtOnce() {
        var requests = 0
        // The latch holds the second request inside the server handler, so the run is still
        // waiting on the network when the sign-out happens.
        val held = java.util.concurrent.CountDownLatch(1)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/v1/stat/usage") { ex ->
            // The second request gets no answer until the test lets it go.
            if (++requests == 2) held.await()
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        System.setProperty("stats.url", "http://127.0.0.1:${server.address.port}")
        try {
            AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
            AppLauncher.ensureInitialized(app)
            ShadowAccountManager.signIn("u-1")
            val debug = Robolectric.buildActivity(DebugSettingsActivity::class.java).setup().get()
            debug.findViewById<View>(R.id.debug_latency_start).performClick()
            val deadline = System.currentTimeMillis() + 20_000
            // Waits until the second request has reached the server, so exactly one sample has
            // finished.
            while (requests < 2 && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // The sign-out ends the run without waiting for the held request: one success, then an
            // auth_lost sample in phase auth.
            AccountManager.logout()
            shadowOf(Looper.getMainLooper()).idle()
            val state = debug.latency.state
            assertFalse(state.running)
            assertEquals("auth_lost", state.message)
            assertEquals(listOf("success", "auth_lost"), state.samples.map { it.outcome })
            assertEquals("auth", state.samples.last().phase)
        } finally {
            // Releases the held handler thread before the server stops, so it can finish.
            held.countDown()
            server.stop(0)
            System.clearProperty("stats.url")
        }
    }

    @Test
    fun reportStatsCountOnlySuccessesAndSummarizeThem() {
        // Builds a sample; a non-success gets result code 500, and its network metrics carry two
        // attempts, one retry and the given business_rc.
        fun sample(i: Int, ms: Long, outcome: String, rc: Int) = Sample(i, 1000L * i, ms, 1000L * i, ms - 1, if (outcome == "success") 0 else 500, 0, outcome,
            true, false, "callback", NetworkMetrics(mapOf("network_status" to "collected", "attempt_count" to 2, "retry_count" to 1,
                "attempts" to listOf(mapOf("business_rc" to rc)))))
        // Five samples: successes at 40, 10, 30 and 20 ms, with sample 2 carrying business_rc 1,
        // and a failure at 999 ms.
        val samples = listOf(sample(1, 40, "success", 0), sample(2, 10, "success", 1), sample(3, 999, "api_error", 0),
            sample(4, 30, "success", 0), sample(5, 20, "success", 0))
        val report = LatencyReport("1700000000000", "run-1", 1_700_000_000_000, "note", DeviceMetadata("pre", "domestic", "arm64", "1.0"), samples, 1234)
        val summary = report.summaryFields()
        // Only successes count: sorted 10, 20, 30, 40 give min 10, max 40, mean 100/4 = 25 and
        // median (20+30)/2 = 25. Four of five give a rate of 0.8, and the failed 999 ms is left
        // out.
        assertEquals(listOf(5, 4, 1, 0.8, 10L, 25.0, 25.0, 40L),
            listOf("attempted", "succeeded", "failed", "success_rate", "min_ms", "mean_ms", "median_ms", "max_ms").map { summary[it] })
        // Transport attempts add up to 2 × 5 = 10 and all 5 samples were retried; started_at is
        // the start millis formatted as a UTC ISO-8601 time.
        assertEquals(listOf(false, 10, 5, 4, "2023-11-14T22:13:20Z"),
            listOf("complete", "transport_attempt_count", "retried_sample_count", "first_attempt_success_count", "started_at").map { summary[it] })
        val events = report.serverLatencyEvents()
        // Six events: one per sample, then the summary keyed runId:server_latency_summary:0;
        // fields are strings, so attempt_count is "2".
        assertEquals(6, events.size)
        assertEquals("run-1:server_latency_summary:0", events.last()["event_key"])
        assertEquals("2", events.first()["attempt_count"])
        assertEquals("pre", events.first()["environment"])
    }
}
