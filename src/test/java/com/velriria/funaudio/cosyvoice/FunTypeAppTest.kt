package com.velriria.funaudio.cosyvoice

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import shadows.ShadowAudioRecordBridge
import shadows.ShadowStat
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FunTypeAppTest {

    @Test
    fun startSkipsSdkInitUntilPrivacyIsAgreedThenLaunches() {
        val app = RuntimeEnvironment.getApplication() as FunTypeApp
        // Fresh install: the privacy policy is not agreed, so no SDK is initialised.
        assertTrue(ShadowLog.getLogsForTag("FunTypeApp").any { it.msg.contains("privacy not agreed, skip base sdk init") })
        assertNull(CrashReporter.crashApi)
        assertFalse(ShadowAudioRecordBridge.registered)

        // Agreed, with voice data left in external storage by an older version.
        app.getSharedPreferences("voice_tutorial_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("privacy_policy_agreed", true).commit()
        val external = app.getExternalFilesDir(null)!!
        File(external, "opus").mkdirs()
        File(external, "opus/a.opus").writeText("voice")
        File(external, "logs").mkdirs()
        File(external, "logs/today.log").writeText("log")
        app.filesDir.resolve("logs").mkdirs()
        app.filesDir.resolve("logs/old.log").writeText("old")
        File(external, "logs/both.log").writeText("new")
        app.filesDir.resolve("logs/both.log").writeText("kept")
        File(external, "voiceinput_stat").mkdirs()
        File(external, "voiceinput_stat/day.stat").writeText("stat")

        app.onCreate()
        ShadowLooper.idleMainLooper()

        assertNotNull(CrashReporter.crashApi)
        assertTrue(ShadowAudioRecordBridge.registered)
        assertEquals("voice", File(app.filesDir, "opus/a.opus").readText())
        assertFalse(File(external, "opus").exists())
        // An existing target directory is merged into, keeping what was there.
        assertEquals("log", File(app.filesDir, "logs/today.log").readText())
        assertEquals("old", File(app.filesDir, "logs/old.log").readText())
        // A file both hold stays as the target has it, and the directories after it still move.
        assertEquals("kept", File(app.filesDir, "logs/both.log").readText())
        assertEquals("stat", File(app.filesDir, "voiceinput_stat/day.stat").readText())
        assertEquals(mapOf("device_id" to com.ut.device.UTDevice.getUtdid(app)), ShadowStat.publicParams)
        assertTrue(ShadowLog.getLogsForTag("AppLauncher").any { it.msg == "mainLaunch begin (main process exclusive)" })
    }
}
