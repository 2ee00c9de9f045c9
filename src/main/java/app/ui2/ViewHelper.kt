package app.ui2

import android.view.View
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.ViewCompat
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.MultiModeTouchListener
import com.velriria.funaudio.cosyvoice.R

// (Build copy: only the switch row the co-creation screen binds; the rest stays in the full file in src/pending.)

/**
 * Binds a switch item view with icon, title, subtitle and arrow visibility
 * @param iconRes optional icon resource to show on the left (set to null to hide)
 * @param title main or primary label for the item
 * @param checked whether the switch is checked or not
 * @param subtitle optional smaller label displayed under the title (hidden if null)
 * @param helpIconRes string resource used as the accessibility state description when checked
 * @param helpTextRes string resource used as the accessibility state description when unchecked
 * @param helpCallback optional callback invoked with this view before it is bound
 * @param switchCallback callback for clicks on the switch
 */
fun View.bindSwitchItemView(
    iconRes: Int?,
    title: String,
    checked: Boolean,
    subtitle: String? = null,
    helpIconRes: Int = 0,
    helpTextRes: Int = 0,
    helpCallback: ValueCallback2? = null,
    switchCallback: ((CompoundButton?, Boolean) -> Unit)?
) {
    // The callback runs before any child view is bound, so it sees the views in their previous
    // state.
    helpCallback?.invoke(this)

    val iconView = findViewById<ImageView>(R.id.iv_icon)
    if (iconRes != null) {
        iconView.visibility = View.VISIBLE
        iconView.setImageResource(iconRes)
    } else {
        iconView.visibility = View.GONE
    }

    val primaryTextView = findViewById<TextView>(R.id.tv_title)
    primaryTextView.text = title

    val secondaryTextView = findViewById<TextView>(R.id.tv_description)
    if (subtitle != null) {
        secondaryTextView.text = subtitle
        secondaryTextView.visibility = View.VISIBLE
    } else {
        secondaryTextView.visibility = View.GONE
    }

    // The value text and arrow are hidden, so a view bound earlier with bindItemView does not keep
    // showing them.
    findViewById<TextView>(R.id.tv_value).visibility = View.GONE
    findViewById<ImageView>(R.id.iv_arrow).visibility = View.GONE

    val switchView = findViewById<SwitchCompat>(R.id.switch_wap)
    switchView.visibility = View.VISIBLE
    switchView.isChecked = checked

    switchView.setOnClickListener { switchCallback?.invoke(switchView, switchView.isChecked) }

    switchView.setOnTouchListener(MultiModeTouchListener(1))

    // Both descriptions given: announce the one matching the state as the accessibility state
    if (helpIconRes != 0 && helpTextRes != 0) {
        val helpText = context.getString(
            if (checked) helpIconRes else helpTextRes
        )

        ViewCompat.setStateDescription(this, helpText)
    }
}
