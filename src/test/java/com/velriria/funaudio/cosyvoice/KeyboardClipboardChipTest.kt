/*
 * Copies text through the host's {copy:...} command and watches the shortcut bar's title view,
 * which serves as the copied chip: it stays hidden while clipboard history sync is off and appears
 * once setSyncEnabled turns sync on.
 */
package com.velriria.funaudio.cosyvoice

import android.os.Looper
import android.view.View
import android.view.inputmethod.EditorInfo
import host.ImeHost
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardClipboardChipTest {

    @Test
    fun aCopyShowsTheCopiedChipForTwoAndAHalfSecondsWhileClipboardHistoryIsOn() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val service = host.service as FunAudioInputMethodService
        val chip = service.voicePanel!!.shortcutBar.titleView!!
        // Clipboard history off (the default): no chip.
        host.type("{copy:hello}")
        assertEquals(View.GONE, chip.visibility)
        ClipboardHistoryManager.setSyncEnabled(service, "test", true)
        host.type("{copy:world}")
        assertEquals(View.VISIBLE, chip.visibility)
        // The chip is still visible at 2400 ms and gone by 2600 ms, so it hides between the two,
        // for instance at 2500.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400))
        assertEquals(View.VISIBLE, chip.visibility)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(View.GONE, chip.visibility)
    }
}
