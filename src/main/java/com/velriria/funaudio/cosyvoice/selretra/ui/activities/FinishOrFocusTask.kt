/*
 * Runnable whose mode picks the action: 0 finishes a MemoQuickLaunchActivity unless it is already
 * finishing, and any other value focuses the search activity's aliases field and shows the soft
 * keyboard for it.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.view.inputmethod.InputMethodManager
import android.widget.EditText

import com.velriria.funaudio.cosyvoice.tools.Logger

class FinishOrFocusTask(
    private val target: Any,
    private val mode: Int
) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // target is cast without a check, so pairing a mode with the wrong activity type
                // throws ClassCastException when the task runs.
                val activity = target as MemoQuickLaunchActivity
                if (!activity.isFinishing) {
                    Logger.i("MemoQuickLaunch", "onCreate: fallback finish after reuse launch")
                    activity.finish()
                }
            }
            else -> {
                val activity = target as SearchActivity
                (activity.binding.aliases as EditText).requestFocus()
                // If the service is not an InputMethodManager, `as?` gives null and the keyboard
                // step is skipped, but focus is still requested.
                val imm = activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(activity.binding.aliases as EditText, 0)
            }
        }
    }
}
