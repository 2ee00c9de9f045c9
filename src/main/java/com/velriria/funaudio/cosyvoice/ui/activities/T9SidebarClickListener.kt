/*
 * Dispatches clicks on the T9 sidebar symbols screen by a fixed index. 0 closes the activity, 1
 * opens the symbol input dialog with -1, 2 toggles delete mode, 3 asks for confirmation before a
 * reset, 4 switches to pinyin symbols, and every other index switches to number symbols.
 * Delete-mode changes are logged and followed by an adapter refresh so the rows redraw.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.view.View
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.SidebarSymbolType
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

class T9SidebarClickListener(val activity: T9SidebarSymbolsActivity, val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            0 -> {
                activity.finish()
            }
            // Passes -1 rather than a symbol position; KeyboardItemClickListener passes the
            // clicked row's position instead.
            1 -> T9SidebarSymbolsActivity.showSymbolInputDialog(activity, -1)
            2 -> {
                // The reason is "tap_edit" when entering delete mode and "tap_done" when leaving
                // it; the log line records both the old and the new mode.
                val nextDeleteMode = !activity.isDeleteMode
                val reason = if (nextDeleteMode) "tap_edit" else "tap_done"
                if (activity.isDeleteMode != nextDeleteMode) {
                    Logger.i("T9SidebarSymbols", "mode from=${if (activity.isDeleteMode) "delete" else "normal"} to=${if (nextDeleteMode) "delete" else "normal"} reason=$reason")
                    activity.isDeleteMode = nextDeleteMode
                    // The refresh lets the rows redraw for the new mode.
                    activity.adapter.refresh()
                }
            }
            3 -> {
                // The message text depends on the symbol type: pinyin gets its own wording, and
                // every other type shares one.
                val dialog = FragmentFactory.newConfirmDialog(
                    title = activity.getString(R.string.t9_sidebar_symbols_reset),
                    confirmText = activity.getString(R.string.t9_sidebar_symbols_reset_confirm),
                    message = activity.getString(
                        if (activity.symbolType == SidebarSymbolType.PINYIN) R.string.t9_sidebar_symbols_reset_message_pinyin
                        else R.string.t9_sidebar_symbols_reset_message
                    ),
                    cancelText = activity.getString(R.string.t9_sidebar_symbols_cancel),
                    requestKey = "req_t9_sidebar_symbols_reset"
                )
                // The fragment tag is the same string as the dialog's request key.
                dialog.show(activity.supportFragmentManager, "req_t9_sidebar_symbols_reset")
            }
            // Only index 4 selects PINYIN; 5 or any other index not handled above selects NUMBER.
            4 -> T9SidebarSymbolsActivity.switchSymbolType(activity, SidebarSymbolType.PINYIN)
            else -> T9SidebarSymbolsActivity.switchSymbolType(activity, SidebarSymbolType.NUMBER)
        }
    }
}
