package rowbinder

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R

/** Draws a settings switch row from the stored value: title, on/off text, and a switch that runs [onClick]. */
object SettingRowBinder {
    @JvmStatic
    fun bind(row: LinearLayout, icon: Int?, title: String, enabled: Boolean, onText: Int, offText: Int, onClick: ActionCallback) {
        row.findViewById<ImageView>(R.id.setting_row_icon).apply {
            visibility = if (icon != null) View.VISIBLE else View.GONE
            if (icon != null) setImageResource(icon)
        }
        row.findViewById<TextView>(R.id.setting_row_title).text = title
        row.findViewById<TextView>(R.id.setting_row_state).setText(if (enabled) onText else offText)
        row.findViewById<SwitchCompat>(R.id.setting_row_switch).apply {
            isChecked = enabled
            setOnClickListener { onClick() }
        }
    }

    /** A switch row with a description line; the switch shows the on/off label. */
    @JvmStatic
    fun bindSwitchRow(
        row: LinearLayout, icon: Int?, title: String, enabled: Boolean, desc: String, onText: Int, offText: Int,
        onSwitchChanged: ActionCallback,
    ) {
        bind(row, icon, title, enabled, onText, offText, onSwitchChanged)
        row.findViewById<TextView>(R.id.setting_row_state).text = desc
        row.findViewById<SwitchCompat>(R.id.setting_row_switch).text = row.context.getString(if (enabled) onText else offText)
    }

    /** A row that opens another screen: title only, no switch. */
    @JvmStatic
    fun bindArrowRow(row: LinearLayout, icon: Int?, title: String, onClickListener: ActionCallback) {
        row.findViewById<ImageView>(R.id.setting_row_icon).visibility = if (icon != null) View.VISIBLE else View.GONE
        row.findViewById<TextView>(R.id.setting_row_title).text = title
        row.findViewById<TextView>(R.id.setting_row_state).visibility = View.GONE
        row.findViewById<SwitchCompat>(R.id.setting_row_switch).visibility = View.GONE
        row.setOnClickListener { onClickListener() }
    }
}
