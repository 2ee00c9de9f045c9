/*
 * Applies event results to the owning activity, with kind choosing both the activity type and the
 * value type. Kind 0 tracks which swipe row is open, and kind 1 finishes a feedback submission.
 * Any other kind enables the next button after an onboarding source is picked.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.WindowManager
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.velriria.funaudio.cosyvoice.FeedbackManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.widgets.SwipeRevealLayout

class UiResultCallback(private val owner: BaseActivity, private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> {
                val swipeRow = value as SwipeRevealLayout
                val activity = owner as AttentionListActivity
                if (swipeRow.isOpen) {
                    // Single-open policy: close any previously open row.
                    val prev = activity.expandedRow
                    // Because this is a reference comparison, a row that reports itself open again
                    // is not closed.
                    if (prev != null && prev !== swipeRow) {
                        SwipeRevealLayout.closeIfOpen(prev)
                    }
                    activity.expandedRow = swipeRow
                } else if (activity.expandedRow === swipeRow) {
                    activity.expandedRow = null
                }
            }
            1 -> {
                val result = value as FeedbackManager.FeedbackResult
                val activity = owner as FeedbackActivity
                // These two resets run before the finishing check. So submitting is cleared and
                // touches are accepted again even when the rest of the update is dropped.
                activity.submitting = false
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                if (activity.isFinishing || activity.isDestroyed) {
                    Logger.w("FeedbackActivity", "submit result arrived after activity finishing, drop UI update")
                    return Unit
                }

                activity.btnSubmit.text = activity.getString(R.string.feedback_submit)
                // This is called only after submitting has been cleared and the button label
                // restored.
                activity.updateSubmitState()

                when (result) {
                    is FeedbackManager.FeedbackResult.Success -> {
                        // Reset the selected reasons
                        activity.reasons.clear()
                        // Unchecks every chip in the group. The safe cast skips any child that is
                        // not a Chip.
                        for (i in 0 until activity.chipGroupReasons.childCount) {
                            (activity.chipGroupReasons.getChildAt(i) as? Chip)?.isChecked = false
                        }

                        Logger.i("FeedbackActivity", "onSubmitSuccess: oss=${result.ossUrl}")

                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.feedback_success_title)
                builder.setMessage(R.string.feedback_success_message)
                val closeListener = FeedbackCloseListener(activity)
                builder.setPositiveButton(R.string.common_confirm_ok, closeListener)
                // The dialog is not cancelable, so it closes only through the confirm button and
                // its FeedbackCloseListener.
                builder.setCancelable(false)
                builder.show()
            }
            is FeedbackManager.FeedbackResult.Failure -> {
                Logger.e("FeedbackActivity", "onSubmitFailure: ${result.errorMessage}")
                val builder = AlertDialog.Builder(activity)
                builder.setTitle(R.string.feedback_failure_title)
                builder.setMessage(activity.getString(R.string.feedback_failure_message, result.errorMessage))
                // A null listener means the button only dismisses the dialog. On failure the
                // selected reasons are kept, so the user can try again.
                builder.setPositiveButton(R.string.common_confirm_cancel_close, null)
                builder.show()
            }
        }
    }
            else -> {
                // The value must be an Int index. It is only logged, and any selection enables the
                // next button.
                val sourceIndex = value as Int
                Logger.i("OnboardingSourceActivity", "source selected, index=$sourceIndex")
                val activity = owner as OnboardingSourceActivity
                activity.setNextEnabled(true)
            }
        }
        return Unit
    }
}
