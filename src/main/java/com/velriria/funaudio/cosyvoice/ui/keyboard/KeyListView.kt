/*
 * Lists strings in a scrolling column and reports taps on them. setItems replaces every row with a
 * centred text of fixed height and scrolls back to the top. Each row's tap calls onItemClick with
 * its item and with the symbols flag given along with that list.
 */
package com.velriria.funaudio.cosyvoice.ui.keyboard

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

/**
 * The 9-key keyboard's sidebar, over the layout's sidebar keys: the readings the typed digits may
 * spell, or the sidebar symbols while nothing is typed; a tap hands the item on.
 */
class KeyListView(context: Context) : ScrollView(context) {

    private val column = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }

    @JvmField
    var items: List<String> = emptyList()

    /** Whether the items are symbols (committed as they are) rather than readings. */
    @JvmField
    var symbols = false

    /** A tapped item, with whether it is a symbol. */
    @JvmField
    var onItemClick: ((String, Boolean) -> Unit)? = null

    init {
        setBackgroundColor(Color.rgb(0xAB, 0xB1, 0xBA))
        addView(column)
    }

    fun setItems(list: List<String>?, symbols: Boolean) {
        items = list ?: emptyList()
        this.symbols = symbols
        column.removeAllViews()
        // The row height is 40 dp, truncated to whole pixels: at density 2.75 it is 110 px.
        val rowHeight = (40 * resources.displayMetrics.density).toInt()
        for (item in items) {
            val row = TextView(context)
            row.text = item
            row.gravity = Gravity.CENTER
            row.textSize = 16f
            row.setTextColor(Color.BLACK)
            // The lambda captures this call's symbols parameter, so each row reports the flag of
            // the list it was built for.
            row.setOnClickListener { onItemClick?.invoke(item, symbols) }
            column.addView(row, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, rowHeight))
        }
        // Scrolls back to the top so that a new list does not open part-way down.
        scrollTo(0, 0)
    }
}
