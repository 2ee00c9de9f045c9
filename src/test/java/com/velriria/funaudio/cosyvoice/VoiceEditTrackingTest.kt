/*
 * Checks how edits made after a dictated result are classed and reported in the text_modification
 * events that ShadowStat records, and how words the user adds become automatic hot words. Some
 * tests run a full dictation, then edit the field and let the main looper's delayed work pass so
 * the round resolves. Others call ModificationTracker, a BridgeRequest wrapping
 * CompletedStateRunnable, or AutoHotwordResultHandler directly with chosen inputs.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.view.inputmethod.EditorInfo
import host.ImeHost
import host.Microphone
import host.VoiceTap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.assertNotNull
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
            // Each entry is split after its first space into a bracketed key list and a value
            // list, which are paired by position; "[outcome, modification_type]=[modified,
            // append]" gives "modified append". When the type is empty, trim removes the trailing
            // space.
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
        // Delayed main-looper work runs for 1 s after the edit and 1.5 s after the app's clear;
        // only then is the round's single report checked, along with a null tracker snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        host.field.setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertEquals(listOf("modified append"), reported())
        assertEquals(null, (host.service as FunAudioInputMethodService).modificationTracker!!.snapshot)
    }

    /** The automatic hot words in the core's store. */
    private fun autoWords(): List<String> {
        // The list is filled by the callback, so an empty list comes back unless getHotwordsAsync
        // calls back before it returns.
        var words = emptyList<String>()
        HotwordManager.getHotwordsAsync("automatic") { _, entries, _ -> words = entries.map { it.word } }
        return words
    }

    @Test
    fun aWordTheUserAddedBecomesAHotWordWhenTheRoundEndsAndItsToastUndoesIt() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val wav = javaClass.getResource("/audio/one_two_three.wav")!!.path
        VoiceTap.dictate(host, Microphone.play(RuntimeEnvironment.getApplication(), wav))
        host.field.append(" Velriria")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        host.field.setText("")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertTrue("Velriria" in autoWords())
        val service = host.service as FunAudioInputMethodService
        // The toast is drawn in the service's overlay; its Undo removes the word and the overlay
        // too.
        assertNotNull(ImeHost.shown(service.overlay!!, "Added to hot words: Velriria"))
        ImeHost.shown(service.overlay!!, "Undo")!!.performClick()
        assertFalse("Velriria" in autoWords())
        assertEquals(null, service.overlay)
    }

    @Test
    fun onlyARoundSentOrEmptiedByTheAppTeachesHotWords() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        // The request wraps a CompletedStateRunnable for the committed "one two"; each
        // onSessionResolved call passes the final text with "Cosy" added, a signal, and the
        // committed text twice.
        val listener = app.ime.bridge.BridgeRequest(CompletedStateRunnable(host.service as FunAudioInputMethodService, "one two"))
        // The user's own clear, a new recording and an overwritten result teach nothing.
        for (signal in listOf("P0U", "P3", "P4")) listener.onSessionResolved("one two Cosy", signal, "one two", "one two")
        assertFalse("Cosy" in autoWords())
        // Of the four signals tried, only NL adds the appended word.
        listener.onSessionResolved("one two Cosy", "NL", "one two", "one two")
        assertTrue("Cosy" in autoWords())
    }

    @Test
    fun wordsOverTheLimitShowTwoAndTheirCountUnlessTheHardCapIsKnown() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        host.voicePage()
        val service = host.service as FunAudioInputMethodService
        // Entries with code 6 are a, c and d, while b has 1; the message names the first two
        // code-6 words and counts all three, and leaves b out.
        val failed = listOf("a" to 6, "b" to 1, "c" to 6, "d" to 6)
            .map { HotwordManager.AutoHotwordFailedEntry(it.first, it.second) }.toTypedArray()
        AutoHotwordResultHandler(service, "P0P").onResult(0, arrayOf(), arrayOf(), failed, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertNotNull(ImeHost.shown(service.overlay!!, "Hot word limit reached, not added: a、c, and 3 in all"))
        service.removeOverlay()
        // The Hot words tab last saw the hard cap: limit failures and the precheck stay silent.
        service.getSharedPreferences("hotwords_page", 0).edit().putBoolean("hotwords_auto_max_limit_reached", true).commit()
        AutoHotwordResultHandler(service, "P0P").onResult(0, arrayOf(), arrayOf(), failed, null)
        AutoHotwordResultHandler(service, "P0P").onResult(-12, null, null, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, service.overlay)
    }

    @Test
    fun theFinalTextIsClassedAgainstTheCommittedOneAndReportedOnce() {
        ShadowStat.pending.clear()
        val tracker = ModificationTracker(null)
        // Each case resets snapshot and reported to the committed "one two" and classes the final
        // text: equal is accepted, a shortened text is delete, an extended one is append, a small
        // change is edit, and nothing in common is replace_all.
        for ((final, expected) in listOf("one two" to "accepted", "one" to "modified delete",
                "one two three" to "modified append", "one too" to "modified edit", "xyz" to "modified replace_all")) {
            tracker.snapshot = "one two"
            tracker.reported = false
            tracker.onEditSignal(final, "P3", false)
            assertEquals(expected, reported().last())
        }
        // Once reported, a signal that is not a commit is dropped.
        tracker.snapshot = "one two"
        // reported is still true from the last case, so this P3 signal adds no event and the count
        // stays at five.
        tracker.onEditSignal("x", "P3", false)
        assertEquals(5, reported().size)
        // A user's clear of the unchanged text counts as a deletion.
        tracker.reported = false
        // The final text equals the snapshot, yet the P0U signal with the true flag makes it a
        // deletion.
        tracker.onEditSignal("one two", "P0U", true)
        assertEquals("modified delete", reported().last())
    }
}
