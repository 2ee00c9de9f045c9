/*
 * Checks that horizontal slides move between pages. A slide across the keys or the voice page
 * lands on the neighbouring page once it passes halfway (60 here counts as past, 40 as short). A
 * short slide springs back without typing a key. The pages are the keyboards' tabs in order,
 * followed by the voice page. So a left slide from the last keyboard reaches voice, and a long
 * right slide from voice returns to the keyboard before it.
 */
package com.velriria.funaudio.cosyvoice

import android.view.View
import android.view.inputmethod.EditorInfo
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class KeyboardPageSwipeTest {

    @Test
    fun aSlideAcrossTheKeysPastHalfwayLandsOnTheNextPageAndAShortOneStays() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val service = host.service as FunAudioInputMethodService
        val strip = service.voicePanel!!.sharedModeTabSwitcher
        assertEquals(0, strip.selectedTab)
        // Short of halfway the page stays, and no key is typed; a slide right from the first page goes nowhere.
        host.type("{page:-40}{page:60}")
        assertEquals(0, strip.selectedTab)
        // Neither slide's touch typed a key into the field.
        assertEquals("", host.field.text.toString())
        // Left past halfway: the next keyboard (English), then the voice page after the keyboards.
        host.type("{page:-60}")
        assertEquals(1, strip.selectedTab)
        assertEquals(InputMode.QWERTY, service.inputMode)
        // The slides go right to the first page, left back to the second, then left again to the
        // voice page.
        host.type("{page:60}{page:-60}{page:-60}")
        assertEquals(InputMode.VOICE, service.inputMode)
        assertEquals(View.VISIBLE, service.voicePanel!!.visibility)
        // On the voice page a short slide right stays there; past halfway it lands on the keyboard before it.
        host.type("{voicepage:40}")
        assertEquals(InputMode.VOICE, service.inputMode)
        host.type("{voicepage:60}")
        assertEquals(1, strip.selectedTab)
        assertEquals(InputMode.QWERTY, service.inputMode)
        // Landing on a keyboard hides the voice panel again.
        assertEquals(View.GONE, service.voicePanel!!.visibility)
    }
}
