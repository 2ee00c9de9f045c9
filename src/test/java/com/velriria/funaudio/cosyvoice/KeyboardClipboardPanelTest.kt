/*
 * Drives the input method through ImeHost scripts to check three things about the clipboard panel:
 * the consent card shown before sync is on, pasting a kept clip and deleting it with a swipe, and
 * the delete-all confirmation with its empty state. Each test starts from open(), which binds a
 * fresh service and empties the shared history store. That way, the counts and lists asserted
 * later depend only on what that test copies. State is read from the panel's child views and from
 * ClipboardHistoryManager, and the shortcut bar's delete-all control is expected to follow them.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import android.view.inputmethod.EditorInfo
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardClipboardPanelTest {

    /**
     * Returns the host together with its service already cast. A test that needs sync on before
     * copying sets it itself, as the delete-all test does.
     */
    private fun open(): Pair<ImeHost, FunAudioInputMethodService> {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val service = host.service as FunAudioInputMethodService
        // The store keeps what earlier tests copied.
        ClipboardHistoryManager.clearHistory(service)
        return host to service
    }

    @Test
    fun textCopiedInTheHostAppIsPastedFromThePanelAndASwipeDeletesIt() {
        val (host, service) = open()
        // The copy happens before the panel opens. Sync is then turned on from the consent card,
        // so the clip can reach the list only because turning sync on takes the text already
        // copied.
        host.type("{copy:hello there}{clipboard}{Turn on}")
        val panel = service.keyboardContainer!!.clipboardPanel!!
        // While the panel is open it takes the keyboard's place, so the keys are hidden.
        assertEquals(View.GONE, host.keyboard().visibility)
        // Tapping the row by its text commits the clip into the host field.
        host.type("{hello there}")
        assertEquals("hello there", host.field.text.toString())
        host.type("{rowswipe:hello there}")
        // openPanel is the row that the swipe left open. Its arrow is the delete control tapped
        // next.
        val row = panel.openPanel!!
        val c = host.centre(row.arrow)
        ImeHost.tap(host.inputView, c[0], c[1])
        // The deletion is checked only after the main looper has run the work posted by the tap.
        ImeHost.idle()
        assertTrue(ClipboardHistoryManager.listHistory(service).isEmpty())
        assertEquals(View.VISIBLE, panel.emptyPanel.visibility)
        // A tab brings the keyboard back in the panel's place.
        host.type("{tab:EN}")
        assertEquals(View.GONE, panel.visibility)
        assertEquals(View.VISIBLE, host.keyboard().visibility)
    }

    @Test
    fun theConsentCardShowsUntilSyncIsTurnedOnAndLaterHidesIt() {
        val (host, service) = open()
        host.type("{copy:first}{clipboard}")
        val panel = service.keyboardContainer!!.clipboardPanel!!
        // Sync off: the card, no list, nothing kept.
        assertEquals(View.VISIBLE, panel.confirmPanel.visibility)
        assertEquals(View.GONE, panel.historyPanel.visibility)
        assertTrue(ClipboardHistoryManager.listHistory(service).isEmpty())
        // "Later" dismisses the card without turning sync on. Neither the card nor the list
        // remains, and the setting stays off.
        host.type("{Later}")
        assertEquals(View.GONE, panel.confirmPanel.visibility)
        assertEquals(View.GONE, panel.historyPanel.visibility)
        assertFalse(ClipboardHistoryManager.isSyncEnabled(service))
        // Opening the panel again brings the card back. Turning sync on then lists the clip copied
        // before, and the card is gone.
        host.type("{clipboard}{Turn on}")
        assertTrue(ClipboardHistoryManager.isSyncEnabled(service))
        assertEquals(View.GONE, panel.confirmPanel.visibility)
        assertEquals(listOf("first"), panel.historyAdapter.items.map { it.content })
        // The shortcut bar's delete-all control is shown once the list has an item. The next test
        // checks that it hides again after everything is deleted.
        assertTrue(service.voicePanel!!.shortcutBar.clipboardDeleteAllVisible)
    }

    @Test
    fun deleteAllAsksFirstAndLeavesTheEmptyState() {
        val (host, service) = open()
        // Sync is switched on directly, so both copies are stored without going through the
        // consent card.
        ClipboardHistoryManager.setSyncEnabled(service, "test", true)
        host.type("{copy:one}{copy:two}{clipboard}")
        val panel = service.keyboardContainer!!.clipboardPanel!!
        // The list is newest first: "two", copied last, heads it.
        assertEquals(listOf("two", "one"), panel.historyAdapter.items.map { it.content })
        // The delete-all control shows the question; cancel keeps the items.
        panel.overlayPanel.visibility = View.VISIBLE
        host.type("{Cancel}")
        assertEquals(View.GONE, panel.overlayPanel.visibility)
        assertEquals(2, ClipboardHistoryManager.listHistory(service).size)
        panel.overlayPanel.visibility = View.VISIBLE
        // "Delete" confirms. The store empties, the list gives way to the empty panel with its "No
        // clipboard history" text, and the bar's delete-all control hides.
        host.type("{Delete}")
        assertTrue(ClipboardHistoryManager.listHistory(service).isEmpty())
        assertEquals(View.VISIBLE, panel.emptyPanel.visibility)
        assertEquals(View.GONE, panel.historyList.visibility)
        assertNotNull(ImeHost.shown(host.inputView, "No clipboard history"))
        assertFalse(service.voicePanel!!.shortcutBar.clipboardDeleteAllVisible)
        // The cleared clip is not taken again when the panel opens once more.
        host.type("{clipboard}")
        assertNull(ImeHost.shown(host.inputView, "two"))
    }
}
