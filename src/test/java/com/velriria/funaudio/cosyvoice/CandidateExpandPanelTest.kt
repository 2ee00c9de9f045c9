/*
 * Types pinyin into the service, opens the expanded candidate grid from the keyboard container and
 * follows it through paging, the single-character tab, a commit, a hot-word long press, backspace
 * and closing. The expected list comes straight from KeyboardEngine.getCandidatesFiltered for the
 * session's id, with 1000 as its last argument, so the pages the grid loads must equal that list
 * in order. scrollThrough drives the paging, and the text helper reads the field.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import android.view.inputmethod.EditorInfo
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone tall enough for the keyboard's base height (it is capped at 55% of the screen).
@Config(qualifiers = "w320dp-h740dp")
class CandidateExpandPanelTest {

    @Test
    fun expandedGridPagesFiltersCommitsAndCollapses() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val service = host.service as FunAudioInputMethodService
        host.type("nihao")
        val container = service.keyboardContainer!!
        // Expanding hides the keyboard and the candidate bar (GONE), and the panel takes their
        // place.
        ImeHost.tap(container.candidateExpandBtn!!, 5f, 5f)
        ImeHost.idle()
        val panel = container.candidateExpandPanel!!
        assertEquals(View.GONE, host.keyboard().visibility)
        assertEquals(View.GONE, container.candidateBar!!.visibility)
        // The engine's first page, then the next ones as the grid reaches its end: every candidate once, in order.
        val sid = service.inputSession.delegate.sessionId
        val all = KeyboardEngine.getCandidatesFiltered(sid, 0, 0, 1000).map { it.text }
        // The reading must have more than 60 candidates, so scrolling to the end has further pages
        // to load.
        assertTrue(all.size > 60)
        panel.scrollThrough()
        assertEquals(all, panel.adapter.items)
        // The second tab holds the single characters; picking one commits it for its syllable.
        panel.tabRight.performClick()
        ImeHost.idle()
        assertTrue(panel.adapter.items.all { it.length == 1 })
        // After index 1 is committed, hao stays composing, the panel stays expanded and its list
        // comes back from the engine for the shorter reading.
        val char = panel.adapter.items[1]
        panel.recyclerView.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        ImeHost.idle()
        assertEquals(char + "hao", host.text())
        assertTrue(panel.expanded)
        panel.scrollThrough()
        assertEquals(KeyboardEngine.getCandidatesFiltered(sid, 0, 0, 1000).map { it.text }, panel.adapter.items)
        // A long press on a cell adds its word as a hot word.
        panel.recyclerView.findViewHolderForAdapterPosition(0)!!.itemView.performLongClick()
        ImeHost.idle()
        assertEquals(service.getString(R.string.keyboard_hotword_added), ShadowToast.getTextOfLatestToast())
        // The panel's backspace deletes in the composition; its chevron closes it over the keyboard again.
        ImeHost.tap(panel.backspaceButton, 5f, 5f)
        assertEquals(char + "ha", host.text())
        panel.tabLeft.performClick()
        (panel.tabLeft.parent.parent as View).let { bar -> ImeHost.find(bar, android.widget.ImageView::class.java).performClick() }
        ImeHost.idle()
        assertEquals(View.VISIBLE, host.keyboard().visibility)
        assertEquals(View.VISIBLE, container.candidateBar!!.visibility)
    }

    /** Scrolls the grid to its end until no more candidates load, then back to the top. */
    private fun CandidateExpandPanel.scrollThrough() {
        // n starts at -1 so the loop runs at least once; it stops when a pass loads nothing new,
        // for item counts such as 30, 60, 75, 75.
        var n = -1
        while (n != adapter.itemCount) {
            n = adapter.itemCount
            recyclerView.scrollToPosition(n - 1)
            ImeHost.idle()
        }
        recyclerView.scrollToPosition(0)
        ImeHost.idle()
    }

        private fun ImeHost.text() = field.text.toString()
}
