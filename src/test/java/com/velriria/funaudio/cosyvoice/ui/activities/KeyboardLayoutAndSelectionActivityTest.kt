/*
 * Tests the keyboard list opened from the Settings tab: adding languages, choosing layouts,
 * removing rows in edit mode and reordering by drag. openFromSettings() captures the intent that
 * the settings row starts and builds the activity from it. row() forces the RecyclerView to lay
 * out every row so that holders can be read by adapter position. add() taps the trailing add row
 * and then the matching language in the add sheet. Every change is checked against the list stored
 * in AppPreferences, which the input method service also reads.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.UserKeyboard
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsFragment
import com.velriria.funaudio.cosyvoice.ui.fragments.SettingsHostActivity
import com.velriria.funaudio.cosyvoice.ui.keyboard.InputMode
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class KeyboardLayoutAndSelectionActivityTest {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The page as the Settings tab's row opens it. */
    private fun openFromSettings(): KeyboardLayoutAndSelectionActivity {
        val host = Robolectric.buildActivity(SettingsHostActivity::class.java).setup().get()
        idle()
        (host.supportFragmentManager.findFragmentByTag("settings") as SettingsFragment).binding!!.rowKeyboardLayout.performClick()
        val intent = shadowOf(host).nextStartedActivity
        // The looper runs after setup so the list is filled before the test reads any rows.
        return Robolectric.buildActivity(KeyboardLayoutAndSelectionActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun row(a: KeyboardLayoutAndSelectionActivity, position: Int): View {
        val list = a.findViewById<RecyclerView>(R.id.keyboard_list)
        // An exact 1080 by 20000 size makes the list lay out every row. Without it, holders of
        // rows off screen would be null and the !! would fail.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        // Keyboard rows sit at positions 1 to size, and the add row at size + 1. With the default
        // zh and en, zh is at 1, en at 2 and the add row at 3; once ko is added it takes 3 and the
        // add row moves to 4.
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Taps the add row, then the add sheet's row of [label]. */
    private fun add(a: KeyboardLayoutAndSelectionActivity, label: Int) {
        row(a, a.keyboards.size + 1).findViewById<View>(R.id.content).performClick()
        idle()
        val rows = a.supportFragmentManager.findFragmentByTag("add_keyboard")!!.requireView().findViewById<ViewGroup>(R.id.language_container)
        (0 until rows.childCount).map { rows.getChildAt(it) as TextView }.first { it.text == a.getString(label) }.performClick()
        idle()
    }

    private fun stored(a: KeyboardLayoutAndSelectionActivity) = AppPreferences.getUserKeyboards(a)

    @Test
    fun settingsRowOpensTheKeyboardsWhereAddedLanguagesAndTheChineseLayoutAreStored() {
        val a = openFromSettings()
        // Two keyboards by default, Chinese and English, both qwerty and with an empty third
        // field.
        assertEquals(listOf(UserKeyboard("zh", "qwerty", ""), UserKeyboard("en", "qwerty", "")), stored(a))
        assertEquals(a.getString(R.string.keyboard_layout_qwerty), row(a, 1).findViewById<TextView>(R.id.detail_text).text.toString())
        add(a, R.string.keyboard_lang_ko)
        // Korean is added without a picker and stored with the hangul layout.
        assertEquals(UserKeyboard("ko", "hangul", ""), stored(a)!!.last())
        assertEquals(a.getString(R.string.keyboard_lang_ko), row(a, 3).findViewById<TextView>(R.id.title_text).text.toString())
        // The Chinese row's picker switches to 9 keys, which the keyboard reads as its Chinese layout.
        row(a, 1).performClick()
        idle()
        // This option selects t9, which is stored both as the Chinese layout pref and in the first
        // keyboard entry.
        a.supportFragmentManager.findFragmentByTag("chinese_layout_picker")!!.requireView().findViewById<View>(R.id.option_pinyin_zhengma).performClick()
        idle()
        assertEquals("t9", AppPreferences.getChineseKeyboardLayout(a))
        assertEquals(UserKeyboard("zh", "t9", ""), stored(a)!![0])
        assertEquals(a.getString(R.string.keyboard_layout_t9), row(a, 1).findViewById<TextView>(R.id.detail_text).text.toString())
        // A field focused afterwards opens the keyboard on the 9 keys.
        val ime = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND).service as FunAudioInputMethodService
        assertEquals(InputMode.T9, ime.inputMode)
    }

    @Test
    fun languagesWithoutALayoutAskForItRemoveWorksInEditModeAndADragSavesTheOrder() {
        val a = openFromSettings()
        // Japanese and traditional Chinese are added through their pickers, in add mode.
        add(a, R.string.keyboard_lang_ja)
        // The alternate row picks romaji with "japanese" as the third field for Japanese, and
        // qwerty with "sucheng" for traditional Chinese.
        a.supportFragmentManager.findFragmentByTag("japanese_layout_picker")!!.requireView().findViewById<View>(R.id.alternate_row).performClick()
        idle()
        add(a, R.string.keyboard_lang_zh_tw)
        a.supportFragmentManager.findFragmentByTag("traditional_chinese_schema_picker")!!.requireView().findViewById<View>(R.id.alternate_row).performClick()
        idle()
        // drop(2) skips the zh and en defaults.
        assertEquals(listOf(UserKeyboard("ja", "romaji", "japanese"), UserKeyboard("zh-tw", "qwerty", "sucheng")), stored(a)!!.drop(2))
        // A language already listed is not offered again.
        row(a, a.keyboards.size + 1).findViewById<View>(R.id.content).performClick()
        idle()
        val rows = a.supportFragmentManager.findFragmentByTag("add_keyboard")!!.requireView().findViewById<ViewGroup>(R.id.language_container)
        // Ten languages can be offered; four are already listed (zh, en, ja, zh-tw), which leaves
        // 6 rows.
        assertEquals(10 - 4, rows.childCount)
        // Remove buttons show only in edit mode.
        assertEquals(View.GONE, row(a, 1).findViewById<View>(R.id.action_view).visibility)
        a.findViewById<View>(R.id.btn_keyboard_edit).performClick()
        // In edit mode, row 2 is en, so removing it leaves zh, ja and zh-tw.
        row(a, 2).findViewById<View>(R.id.action_view).performClick()
        assertEquals(listOf("zh", "ja", "zh-tw"), stored(a)!!.map { it.language })
        // The last row dragged by its handle to the top.
        val list = a.findViewById<RecyclerView>(R.id.keyboard_list)
        // A down event on the handle starts the drag for that row.
        row(a, 3).findViewById<View>(R.id.end_view).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        val dragged = list.findViewHolderForAdapterPosition(3)!!
        // Moving position 3 (zh-tw) onto position 1 puts it first. clearView ends the drag, and
        // the stored order is read after that.
        a.dragHelper.onMove(list, dragged, list.findViewHolderForAdapterPosition(1)!!)
        a.dragHelper.clearView(list, dragged)
        assertEquals(listOf("zh-tw", "zh", "ja"), stored(a)!!.map { it.language })
    }
}
