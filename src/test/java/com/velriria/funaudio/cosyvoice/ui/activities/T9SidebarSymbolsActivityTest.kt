/*
 * Robolectric tests for the screen that edits the nine-key keyboard's sidebar symbols, opened the
 * way the keyboard's deep link opens it through MainActivity. The list rows are laid out in a
 * fixed order: row 0 switches the type, row 1 toggles delete mode, rows 2 to size+1 are the
 * symbols, row size+2 adds a symbol and row size+3 resets. Edits go through T9SidebarSymbols,
 * which keeps a process-wide cache in front of the "keyboard_settings" preferences. A running
 * input method service must see every save and reset.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.FunAudioInputMethodService
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SidebarSymbolType
import com.velriria.funaudio.cosyvoice.T9SidebarSymbols
import com.velriria.funaudio.cosyvoice.TextSymbols
import com.velriria.funaudio.cosyvoice.ui.MainActivity
import com.velriria.funaudio.cosyvoice.ui.keyboard.KeyListView
import host.ImeHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class T9SidebarSymbolsActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the stored lists; the number sidebar's list lives under "number_sidebar_symbols".
     */
    private val prefs get() = app.getSharedPreferences("keyboard_settings", 0)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** The stored lists' cache lives as long as the process; each case starts from the stored prefs. */
    @Before
    fun freshCache() = T9SidebarSymbols.cache.clear()

    /** The screen as the keyboard's deep link opens it through the main screen. */
    private fun openFromDeepLink(type: String): T9SidebarSymbolsActivity {
        AppPreferences.getTutorialPrefs(app).edit().putBoolean("privacy_policy_agreed", true).commit()
        // The extras "navigate_to" and "sidebar_type" make MainActivity forward to the symbols
        // screen for that sidebar.
        val link = Intent(app, MainActivity::class.java).putExtra("navigate_to", "t9_sidebar_symbols").putExtra("sidebar_type", type)
        val main = Robolectric.buildActivity(MainActivity::class.java, link).setup().get()
        idle()
        var next = shadowOf(main).nextStartedActivity
        // MainActivity may start other activities first, so intents are popped until the one
        // naming T9SidebarSymbolsActivity appears.
        while (next.component?.className != T9SidebarSymbolsActivity::class.java.name) next = shadowOf(main).nextStartedActivity
        return Robolectric.buildActivity(T9SidebarSymbolsActivity::class.java, next).setup().get().also { idle() }
    }

    private fun row(a: T9SidebarSymbolsActivity, position: Int): View {
        val list = a.findViewById<RecyclerView>(R.id.symbol_list)
        // A 20000-pixel-tall measure lays out every row at once, so any position has a view
        // holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 20000)
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** Types the symbol and confirms it: with the button, or with the keyboard's Done key. */
    private fun enter(a: T9SidebarSymbolsActivity, text: String, done: Boolean = false): View {
        // The input dialog is looked up by its fragment tag; requireView fails if it is not shown.
        val dialog = a.supportFragmentManager.findFragmentByTag("t9_sidebar_symbol_input")!!.requireView()
        val input = dialog.findViewById<EditText>(R.id.symbol_input)
        input.setText(text)
        // The Done action goes through onEditorAction, the same path the soft keyboard's Done key
        // takes, instead of the confirm button.
        if (done) input.onEditorAction(EditorInfo.IME_ACTION_DONE) else dialog.findViewById<View>(R.id.btn_confirm).performClick()
        idle()
        return dialog
    }

    @Test
    fun theDeepLinkOpensThePinyinSidebarWhereAnAddedSymbolIsStoredForTheKeyboard() {
        val a = openFromDeepLink("pinyin")
        assertEquals(SidebarSymbolType.PINYIN, a.symbolType)
        assertEquals(TextSymbols.PUNCTUATION_MARKS, a.symbols)
        // Row size+2 is the add row, just past the last symbol.
        row(a, a.symbols.size + 2).findViewById<View>(R.id.content).performClick()
        idle()
        // The surrounding spaces are trimmed, so only "#" is appended.
        enter(a, " # ")
        assertEquals(TextSymbols.PUNCTUATION_MARKS + "#", T9SidebarSymbols.getSymbols(app, SidebarSymbolType.PINYIN))
        // With the cache cleared, the second read must come from the stored preferences, which
        // shows the add was persisted and not only cached.
        T9SidebarSymbols.cache.clear()
        assertEquals(TextSymbols.PUNCTUATION_MARKS + "#", T9SidebarSymbols.getSymbols(app, SidebarSymbolType.PINYIN))
    }

    @Test
    fun editRefusesBlanksAndTwoSymbolsDeleteKeepsOneResetRestoresTheDefaults() {
        val a = openFromDeepLink("number")
        assertEquals(TextSymbols.SYMBOL_MARKS, a.symbols)
        // A row's tap edits its symbol: blanks and two symbols are refused, a symbol already listed is kept once.
        row(a, 2).performClick()
        idle()
        // A blank entry keeps the dialog open and shows its error text.
        assertEquals(View.VISIBLE, enter(a, "  ").findViewById<View>(R.id.error_text).visibility)
        // Two characters are refused, so the first symbol is still "@".
        enter(a, "ab")
        assertEquals("@", a.symbols[0])
        enter(a, "%", done = true)
        // The expected list holds "%" once, at the edited position, and has seven entries.
        assertEquals(listOf("%", "-", "+", "/", "×", "=", ":"), T9SidebarSymbols.getSymbols(app, SidebarSymbolType.NUMBER))
        // A valid entry dismisses the dialog.
        assertNull(a.supportFragmentManager.findFragmentByTag("t9_sidebar_symbol_input"))
        // Delete mode: each delete icon removes its symbol, the last one stays.
        row(a, 1).findViewById<View>(R.id.action_text).performClick()
        // Each tap removes the first symbol, which is always at row 2, until one symbol is left.
        while (a.symbols.size > 1) row(a, 2).findViewById<View>(R.id.delete_icon).performClick()
        // A tap on the last remaining symbol's icon removes nothing.
        row(a, 2).findViewById<View>(R.id.delete_icon).performClick()
        assertEquals(listOf(":"), T9SidebarSymbols.getSymbols(app, SidebarSymbolType.NUMBER))
        // Reset, confirmed, goes back to the defaults and leaves delete mode.
        row(a, a.symbols.size + 3).findViewById<View>(R.id.content).performClick()
        idle()
        val confirm = a.supportFragmentManager.findFragmentByTag("req_t9_sidebar_symbols_reset")!!.requireView()
        confirm.findViewById<View>(R.id.confirm_btn).performClick()
        idle()
        assertEquals(TextSymbols.SYMBOL_MARKS, a.symbols)
        assertEquals(false, a.isDeleteMode)
        // Reset removes the stored key, so the defaults come from TextSymbols again.
        assertNull(prefs.getString("number_sidebar_symbols", null))
        // The type row switches to the pinyin sidebar.
        row(a, 0).findViewById<View>(R.id.detail_row).performClick()
        assertEquals(TextSymbols.PUNCTUATION_MARKS, a.symbols)
    }

    @Test
    fun aRowDraggedByItsHandleMovesAndTheNewOrderIsSaved() {
        val a = openFromDeepLink("pinyin")
        val list = a.findViewById<RecyclerView>(R.id.symbol_list)
        // A touch down on the handle starts the drag, as the handle would for ItemTouchHelper.
        row(a, 2).findViewById<View>(R.id.drag_handle).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // What ItemTouchHelper does as the finger moves the row one down and lifts it.
        val dragged = list.findViewHolderForAdapterPosition(2)!!
        // Moving the row at position 2 onto position 3 swaps the first two symbols.
        a.dragHelper.onMove(list, dragged, list.findViewHolderForAdapterPosition(3)!!)
        // The new order is saved only once clearView runs at the drop, so the assertion comes
        // after it.
        a.dragHelper.clearView(list, dragged)
        assertEquals(listOf("。", "，") + TextSymbols.PUNCTUATION_MARKS.drop(2), T9SidebarSymbols.getSymbols(app, SidebarSymbolType.PINYIN))
    }

    @Test
    fun aRunningNineKeyKeyboardsSidebarShowsTheSymbolsSavedAndReset() {
        // Selects the nine-key Chinese layout before the service starts, so its input view
        // contains the KeyListView sidebar.
        AppPreferences.setChineseKeyboardLayoutOnly(app, "t9")
        val host = ImeHost(FunAudioInputMethodService::class.java, EditorInfo.IME_ACTION_SEND)
        val sidebar = ImeHost.find(host.inputView, KeyListView::class.java)
        assertEquals(TextSymbols.PUNCTUATION_MARKS, sidebar.items)
        val a = openFromDeepLink("pinyin")
        row(a, a.symbols.size + 2).findViewById<View>(R.id.content).performClick()
        idle()
        enter(a, "#")
        // The running keyboard's sidebar shows the added symbol without being restarted.
        assertEquals(TextSymbols.PUNCTUATION_MARKS + "#", sidebar.items)
        row(a, a.symbols.size + 3).findViewById<View>(R.id.content).performClick()
        idle()
        a.supportFragmentManager.findFragmentByTag("req_t9_sidebar_symbols_reset")!!.requireView().findViewById<View>(R.id.confirm_btn).performClick()
        idle()
        // A confirmed reset also reaches the running sidebar, which shows the defaults again.
        assertEquals(TextSymbols.PUNCTUATION_MARKS, sidebar.items)
    }
}
