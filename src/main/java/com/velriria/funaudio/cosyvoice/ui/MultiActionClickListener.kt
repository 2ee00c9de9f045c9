/*
 * Handles a click on the input-method setup screen. With kind 0 and the activity on step 1, it
 * opens the system keyboard picker and shows a toast with the step-two hint. Any other kind or
 * step does nothing.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

// Build copy: kinds 1-3 (bottom sheet, web view, alert dialog) are not in the build; the full file is in src/pending.
class MultiActionClickListener(
    val action: Int,
    val target: Any
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                // For kind 0, the target must be an InputMethodSetupActivity, or this cast throws
                // ClassCastException.
                val setup = target as InputMethodSetupActivity
                if (setup.step == 1) {
                    val imm = setup.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                    if (imm != null) {
                        imm.showInputMethodPicker()
                        val text = setup.getString(R.string.settings_input_method_setup_step2, setup.getString(R.string.settings_input_method_setup_enable))
                        ToastUtils.showMessage(setup, text)
                    }
                }
            }
        }
    }
}
