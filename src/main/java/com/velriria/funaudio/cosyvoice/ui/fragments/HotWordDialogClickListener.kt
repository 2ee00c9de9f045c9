/*
 * Handles clicks on the hot-word dialog's buttons, with the mode choosing the path: mode 0 submits
 * the text field, and any other mode calls prepareDismiss and then closes the dialog. On submit,
 * the dialog's current action decides what happens. ResetState turns the input into a list of
 * words for submitCallback, and WordEditAction passes one trimmed string to editCallback. Both
 * submit paths read fragment.binding, so a click must arrive while the dialog's view exists.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.launch

/** 热词对话框按钮点击监听器：mode 0 提交输入，其余 mode 收起后关闭对话框 */
class HotWordDialogClickListener(
    val fragment: HotWordInputDialogFragment,
    val mode: Int
) : View.OnClickListener {
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                when (val action = fragment.action) {
                    is HotWordAction.ResetState -> {
                        val input = fragment.binding!!.etInput.text?.toString() ?: ""
                        // Splits on the full-width comma, the ASCII comma and newline, trims each
                        // piece, then drops pieces shorter than two code points. For example, "苹果,
                        // a,\n 香蕉" yields ["苹果", "香蕉"]. Because length is counted in code points,
                        // one character outside the BMP counts as a single character and is
                        // dropped.
                        val words = input.split("，", ",", "\n")
                            .map { it.trim() }
                            .filter { it.isNotEmpty() }
                            .filter { it.codePointCount(0, it.length) >= 2 }
                        if (words.isEmpty()) {
                            Logger.d("HotWordInputDialogFragment", "submit: empty input, dismiss only")
                            fragment.dismiss()
                        } else {
                            val callback = fragment.submitCallback
                            if (callback != null) {
                                // The button is disabled before launching, so further taps cannot
                                // start a second callback while the launched call runs. The dialog
                                // closes only after the callback returns. If submitCallback is
                                // null, the click does nothing and the dialog stays open.
                                fragment.binding!!.btnSubmit.isEnabled = false
                                fragment.lifecycleScope.launch {
                                    callback(words)
                                    fragment.dismiss()
                                }
                            }
                        }
                    }
                    is HotWordAction.WordEditAction -> {
                        val input = fragment.binding!!.etInput.text?.toString() ?: ""
                        val newText = input.trim()
                        if (newText.isEmpty()) {
                            fragment.dismiss()
                        } else if (newText == action.word.trim()) {
                            Logger.d("HotWordInputDialogFragment", "submit: edit unchanged, dismiss only")
                            fragment.dismiss()
                        } else {
                            fragment.editCallback?.invoke(newText)
                            fragment.dismiss()
                        }
                    }
                }
            }
            1 -> {
                // Mode 1 and every other non-zero mode take this same path.
                fragment.prepareDismiss()
                fragment.dismiss()
            }
            else -> {
                fragment.prepareDismiss()
                fragment.dismiss()
            }
        }
    }
}
