/*
 * Routes a tap on the keyboard list page by the kind given at construction; any kind other than 0
 * or 1 opens the add sheet.
 */
package com.velriria.funaudio.cosyvoice.ui.activities

import android.view.View
import android.widget.TextView
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.AddKeyboardBottomSheet

/**
 * The keyboard list page's controls, chosen by kind: 0 closes the page, 1 toggles edit mode (the
 * rows' remove buttons), 2 (the add row) opens the add-keyboard sheet.
 */
class KeyboardLayoutClickListener(val activity: KeyboardLayoutAndSelectionActivity, val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
            0 -> activity.finish()
            1 -> {
                // The flag is flipped first, so the label and the rebound rows below both read the
                // new mode.
                activity.dirty = !activity.dirty
                (activity.binding.second as TextView).setText(if (activity.dirty) R.string.keyboard_order_done else R.string.keyboard_order_edit)
                activity.keyboardAdapter.refresh()
            }
            else -> AddKeyboardBottomSheet().show(activity.supportFragmentManager, "add_keyboard")
        }
    }
}
