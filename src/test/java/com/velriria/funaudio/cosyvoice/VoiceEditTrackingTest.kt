package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.view.inputmethod.EditorInfo
import host.ImeHost
import host.Microphone
import host.VoiceTap
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import shadows.ShadowStat
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceEditTrackingTest {

    /** The outcome and modification type of each text_modification event tracked. */
    private fun reported() = ShadowStat.pending.filter { it.startsWith("text_modification#115") }
        .map { e ->
            val (keys, values) = e.substringAfter(" ").split("=").map { it.trim('[', ']').split(", ") }
            val m = keys.zip(values).toMap()
            "${m["outcome"]} ${m["modification_type"]}".trim()
        }

    @Test
    fun aDictatedResultEditedThenClearedByTheAppIsReportedModified() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        VoiceTap.dictate(host, Microphone.play(RuntimeEnvironment.getApplication(), wav))
        // The user adds a word; the app then sends the message and empties its field.
        host.field.append(" four")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        host.field.setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(listOf("modified append"), reported())
        assertEquals(null, (host.service as FunAudioInputMethodService).modificationTracker!!.snapshot)
    }

    @Test
    fun theFinalTextIsClassedAgainstTheCommittedOneAndReportedOnce() {
        ShadowStat.pending.clear()
        val tracker = ModificationTracker(null)
        for ((final, expected) in listOf("one two" to "accepted", "one" to "modified delete",
                "one two three" to "modified append", "one too" to "modified edit", "xyz" to "modified replace_all")) {
            tracker.snapshot = "one two"
            tracker.reported = false
            tracker.onEditSignal(final, "P3", false)
            assertEquals(expected, reported().last())
        }
        // Once reported, a signal that is not a commit is dropped.
        tracker.snapshot = "one two"
        tracker.onEditSignal("x", "P3", false)
        assertEquals(5, reported().size)
        // A user's clear of the unchanged text counts as a deletion.
        tracker.reported = false
        tracker.onEditSignal("one two", "P0U", true)
        assertEquals("modified delete", reported().last())
    }
}
