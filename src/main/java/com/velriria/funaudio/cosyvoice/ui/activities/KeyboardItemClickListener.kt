/*
 * Handles clicks on one row of the T9 sidebar symbol list. Action 0 opens the symbol input dialog
 * for that row's symbol, and any other action removes the symbol. Both map the holder's adapter
 * position through toSymbolPosition and ignore the click when it returns null. Removal saves a
 * copy of the list without the symbol, and it refuses to drop the last one.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.view.View
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

class KeyboardItemClickListener(val activity: T9SidebarSymbolsActivity, val holder: T9SidebarLinearRowHolder, val action: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // A null index here means the row maps to no symbol, and the click does nothing.
                val layoutIndex = activity.toSymbolPosition(holder.adapterPosition) ?: return
                T9SidebarSymbolsActivity.showSymbolInputDialog(activity, layoutIndex)
            }
            else -> {
                val position = activity.toSymbolPosition(holder.adapterPosition) ?: return
                val symbols = activity.symbols
                // At least one symbol has to stay in the list.
                val updated = if (symbols.size > 1 && position >= 0 && position < symbols.size) {
                    symbols.toMutableList().apply { removeAt(position) }
                } else {
                    null
                }
                // updated is null in two cases: only one symbol is left, which shows a toast, or
                // the position is out of range, which returns silently.
                if (updated == null) {
                    if (activity.symbols.size <= 1) {
                        ToastUtils.showMessage(activity, activity.getString(R.string.t9_sidebar_symbols_min, 1))
                    }
                    return
                }
                // A new list is passed rather than editing activity.symbols in place.
                activity.saveSymbols(updated, "remove", false, true)
            }
        }
    }
}
