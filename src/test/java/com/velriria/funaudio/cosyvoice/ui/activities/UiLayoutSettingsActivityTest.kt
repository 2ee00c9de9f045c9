/*
 * Robolectric tests for the UI-layout settings screen, reached from the settings row. It stores
 * the candidate text size level under "candidate_text_size_level", and the keyboard reads that
 * level back through a cache in AppPreferences. The screen also stores the pinyin display and
 * links to the sidebar-symbols screen. The last test shows that a running keyboard's candidate bar
 * resizes when the level changes.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Looper
import android.util.TypedValue
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.SeekBar
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.CandidateGridAdapter
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsHostActivity
import com.velriria.funaudio.cosyvoice.ui.keyboard.SelfDrawCandidateView
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UiLayoutSettingsActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The stored level's cache lives as long as the process; each case starts from the stored prefs. */
    @Before
    fun freshCache() {
        // Clears the cached level, so the level is read from the preferences again instead of
        // carrying over from an earlier test.
        AppPreferences.cachedCandidateTextSizeLevel = null
    }

    @Test
    fun settingsRowOpensItAndTheKeyboardReadsTheTextSizeAndPinyinDisplayItStores() {
        val host = Robolectric.buildActivity(SettingsHostActivity::class.java).setup().get()
        idle()
        (host.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment).binding!!.rowUiLayout.performClick()
        val a = Robolectric.buildActivity(UiLayoutSettingsActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        idle()
        val seekBar = a.findViewById<SeekBar>(R.id.ui_layout_text_size)
        // Level 2 is the default shown when nothing is stored.
        assertEquals(2, seekBar.progress)

        // Level 5 scales the base size by 1.2368.
        seekBar.progress = 5
        idle()
        val base = a.resources.getDimension(R.dimen.candidate_text_item)
        // The grid adapter truncates the scaled size to whole pixels.
        assertEquals((1.2368f * base).toInt(), CandidateGridAdapter(a, 4).textSize)
        assertEquals(5, a.getSharedPreferences("keyboard_settings", 0).getInt("candidate_text_size_level", -1))
        val preview = a.findViewById<TextView>(R.id.ui_layout_preview_text)
        // The preview scales its own base dimension by the same factor, with a tolerance of 0.01
        // pixels.
        assertEquals(a.resources.getDimension(R.dimen.ay_candidate_text_size) * 1.2368f, preview.textSize, 0.01f)
        // The label counts levels from one, so progress 5 of 0 to 6 reads "Level 6 of 7".
        assertEquals("Level 6 of 7", a.findViewById<TextView>(R.id.ui_layout_text_size_value).text.toString())

        // Choosing the input row stores "input" and moves the check icon to it; the other icon
        // stays INVISIBLE, not GONE.
        a.findViewById<View>(R.id.ui_layout_pinyin_input).performClick()
        assertEquals("input", AppPreferences.getPinyinDisplay(a))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ui_layout_pinyin_input_icon).visibility)
        assertEquals(View.INVISIBLE, a.findViewById<View>(R.id.ui_layout_pinyin_candidate_icon).visibility)

        // The number sidebar row opens the symbols screen with "sidebar_type" set to "number", the
        // extra that screen reads.
        a.findViewById<View>(R.id.ui_layout_sidebar_number).performClick()
        val next = shadowOf(a).nextStartedActivity
        assertEquals(T9SidebarSymbolsActivity::class.java.name, next.component!!.className)
        assertEquals("number", next.getStringExtra("sidebar_type"))
    }

    @Test
    fun aRunningKeyboardsCandidatesTakeTheNewTextSize() {
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        // Typing "nihao" fills the candidate bar, so the first candidate has a measurable width.
        host.type("nihao")
        val bar = ImeHost.find(host.inputView, SelfDrawCandidateView::class.java)
        // The first candidate's width is the gap between the first two item positions.
        val before = bar.itemPositions[1] - bar.itemPositions[0]
        val a = Robolectric.buildActivity(UiLayoutSettingsActivity::class.java).setup().get()
        // Level 6 scales the text by 1.3158.
        a.findViewById<SeekBar>(R.id.ui_layout_text_size).progress = 6
        idle()
        // The first candidate is wider by its text, the padding on both sides unchanged.
        val pad = 24 * a.resources.displayMetrics.density
        assertTrue(bar.itemPositions.size > 1)
        assertEquals(pad + (before - pad) * 1.3158f, bar.itemPositions[1] - bar.itemPositions[0], 1f)
    }
}
