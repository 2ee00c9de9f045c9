package rows

import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.velriria.funaudio.cosyvoice.R

/**
 * Binds a switch row (layout item_global_voice_permission): title, summary and the switch's state;
 * [onCheckedChange] hears the switch's changes, [onClick] the row's taps.
 */
fun bindSwitchRow(
    view: View,
    icon: Int?,
    title: String,
    checked: Boolean,
    summary: String,
    onCheckedChange: (Any?) -> Any?,
    onClick: () -> Unit,
) {
    view.findViewById<TextView>(R.id.switch_item_title).text = title
    view.findViewById<TextView>(R.id.switch_item_summary).text = summary
    val switch = view.findViewById<SwitchCompat>(R.id.switch_item_switch)
    switch.isChecked = checked
    switch.setOnCheckedChangeListener { _, isChecked -> onCheckedChange(isChecked) }
    view.setOnClickListener { onClick() }
}
