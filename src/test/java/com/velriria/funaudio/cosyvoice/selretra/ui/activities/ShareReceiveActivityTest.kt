/*
 * Checks that ShareReceiveActivity, the share entry, follows the privacy agreement and the sign-in
 * by reading its enabled state from the package manager, and follows a shared audio file to
 * History's Uploads tab. MainActivity starts with both already set, so the entry is enabled. A WAV
 * copied into the cache is sent with ACTION_SEND, the Intent the entry starts for MainActivity is
 * handed to the running main screen, and the uploads list is polled until it shows the file.
 * Logging out at the end disables the entry again.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowAccountManager
import shadows.ShadowSelreTraEngine
import java.io.File

/** Share-in: the share entry follows the privacy agreement and the sign-in; shared audio is uploaded on History's Uploads tab. */
@RunWith(RobolectricTestRunner::class)
class ShareReceiveActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun waitFor(condition: () -> Boolean) {
        // A 90 s wall-clock limit; check throws once it passes, and each round sleeps for real
        // before idling the looper.
        val end = System.currentTimeMillis() + 90_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(100)
            idle()
        }
    }

    @Test
    fun signedInTheShareEntryUploadsSharedAudioAndSigningOutDisablesIt() {
        ShadowSelreTraEngine.reset()
        // commit writes synchronously, so the agreement is stored before MainActivity reads it.
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        ShadowAccountManager.signIn("u-1")
        val entry = ComponentName(app, ShareReceiveActivity::class.java)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        idle()
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(entry))

        // Another app shares a recording; the entry hands it to the main screen's Uploads tab.
        val wav = File(app.cacheDir, "shared.wav")
        // The path is relative to the working directory of the test run.
        File("src/test/resources/audio/one_two_three.wav").copyTo(wav, overwrite = true)
        Robolectric.buildActivity(ShareReceiveActivity::class.java,
            Intent(Intent.ACTION_SEND).setType("audio/wav").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(wav))).setup()
        var routed: Intent? = null
        waitFor {
            // Takes started activities off the queue until one targets MainActivity; the sequence
            // ends at the first null, and any other activities it passes are thrown away.
            routed = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull { it.component?.className == MainActivity::class.java.name }
            routed != null
        }
        // Delivered as a new Intent to the main screen that already exists, not to a second one.
        main.newIntent(routed)
        idle()
        val uploads = main.get().historyFragment.customUploadHistoryFragment
        // Waits until the fragment is attached and holds exactly one record with status 2.
        waitFor { uploads.isAdded && uploads.adapter.records.singleOrNull()?.status == 2 }
        assertEquals(2, uploads.adapter.records.single().sourceType)

        AccountManager.logout()
        idle()
        // Logging out alone turns the entry off.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.packageManager.getComponentEnabledSetting(entry))
    }
}
