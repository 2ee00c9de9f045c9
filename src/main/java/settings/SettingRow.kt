/*
 * Fills one row's views from plain values; each call overwrites the title, value, value visibility
 * and click handler, while the title colour changes only when a colour resource is given.
 */
package settings

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R

/** Binds one arrow row (layout item_about_row): title, optional value, optional tap action. */
object SettingRow {
    fun bind(root: View, iconColorRes: Int?, title: String, value: String?, action: ActionCallback?) {
        val titleView = root.findViewById<TextView>(R.id.row_title)
        titleView.text = title
        iconColorRes?.let { titleView.setTextColor(ContextCompat.getColor(root.context, it)) }
        val valueView = root.findViewById<TextView>(R.id.valueText)
        valueView.text = value
        valueView.visibility = if (value == null) View.GONE else View.VISIBLE
        // A null action clears any earlier click listener rather than keeping it.
        root.setOnClickListener(action?.let { View.OnClickListener { it() } })
    }
}
