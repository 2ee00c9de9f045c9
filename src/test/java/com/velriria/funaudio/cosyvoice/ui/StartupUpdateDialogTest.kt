/*
 * Checks that the main screen's startup update check shows the recommend-update dialog only when
 * the served config recommends an update and that version has not been skipped. An HTTP server on
 * a free loopback port answers /appconfig with whatever the config field holds. start() points the
 * appconfig.url system property at that server and then builds a fresh MainActivity, so the test
 * changes config or the skipped version between starts. stop() clears the property and shuts the
 * server down after each test.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Looper
import androidx.fragment.app.DialogFragment
import com.sun.net.httpserver.HttpServer
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import com.velriria.funaudio.cosyvoice.update.UpdateType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class StartupUpdateDialogTest {
    /**
     * The handler reads this on every request, so assigning it before start() decides what the
     * next activity's check receives.
     */
    private var config = ""
    /**
     * Port 0 lets the system pick a free port, which start() reads back from server.address.
     */
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/appconfig") { ex ->
            val body = config.toByteArray()
            // The length sent is the byte count of the encoded body, so it matches what is written
            // even for non-ASCII text.
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * With the force threshold at 0.0.0, only the recommend threshold decides; the test expects
     * 9.0.0 to trigger the dialog and 1.0.0 not to.
     */
    private fun policy(recommend: String) =
        """{"containsUpdatePolicy":true,"update":{"platform":"android","forceUpdateBelowVersion":"0.0.0",
        "recommendUpdateBelowVersion":"$recommend","downloadUrl":"http://127.0.0.1:1/app.apk"}}"""

    @After
    fun stop() {
        // Cleared so that later tests in the same JVM do not fetch from a server that is already
        // stopped.
        System.clearProperty("appconfig.url")
        server.stop(0)
    }

    /** Starts the main screen with the privacy policy agreed and waits for its update check to answer. */
    private fun start(): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // commit() writes synchronously, so the agreed flag is stored before the activity is built
        // and runs its check.
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        System.setProperty("appconfig.url", "http://127.0.0.1:" + server.address.port + "/appconfig")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The config stand-in fetches on its own thread and posts the answer before that thread ends.
        Thread.getAllStackTraces().keys.filter { it.name == "appconfig-fetch" }.forEach { it.join(5000) }
        // Running the main looper then delivers the posted answer, so the dialog fragment is added
        // before start() returns.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun updateFoundAtStartShowsTheDialogUnlessNoneOrTheVersionWasSkipped() {
        config = policy("9.0.0")
        val shown = start()
        val dialog = shown.supportFragmentManager.findFragmentByTag("AppUpdateDialog") as AppUpdateDialogFragment
        assertEquals(UpdateType.RECOMMEND, dialog.updateType)
        // While the dialog is showing, coCreationGuideChecked is true, and after dismiss it goes
        // back to false.
        assertTrue(shown.hasAppUpdateDialog() && shown.coCreationGuideChecked)
        (dialog as DialogFragment).dismiss()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shown.coCreationGuideChecked)

        config = policy("1.0.0")
        // A recommend threshold of 1.0.0 produces no dialog.
        assertNull(start().supportFragmentManager.findFragmentByTag("AppUpdateDialog"))

        // The skipped version matches the threshold served next, so the same policy that showed
        // the dialog in the first case now shows none.
        AppPreferences.getTutorialPrefs(RuntimeEnvironment.getApplication()).edit().putString("skipped_update_version", "9.0.0").commit()
        config = policy("9.0.0")
        assertNull(start().supportFragmentManager.findFragmentByTag("AppUpdateDialog"))
    }
}
