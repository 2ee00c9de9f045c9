/*
 * Handles the two buttons on the feedback screen. Kind 0 closes the activity. Any other kind
 * checks the typed text and selected reasons, locks the screen, and passes the data to
 * FeedbackManager.submit. The result of that call goes to UiResultCallback with kind 1. A new
 * submission starts only while the activity's submitting flag is false.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import com.velriria.funaudio.cosyvoice.FeedbackManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

class FeedbackClickListener(
    val activity: FeedbackActivity,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (action) {
            0 -> {
                activity.finish()
            }
            else -> {
                // Whitespace-only input counts as empty: "  hi " becomes "hi" (length 2), and "
                // " becomes "".
                val content = activity.etContent.text?.toString()?.trim() ?: ""
                val selected = activity.reasons
                val noReasons = selected.isEmpty()
                Logger.i(
                    "FeedbackActivity",
                    "submitFeedback: len=${content.length}, reasons=${selected.size}"
                )
                // A submission needs text or at least one reason; when both are empty, a toast is
                // shown and nothing is sent.
                if (content.isEmpty() && noReasons) {
                    ToastUtils.showResourceText(activity, R.string.feedback_submit_empty)
                    return
                }
                // The empty-input check runs first, so an empty form still shows its toast during
                // a submission.
                if (activity.submitting) {
                    Logger.w("FeedbackActivity", "submitFeedback: already submitting, ignore")
                    return
                }
                activity.submitting = true
                activity.updateSubmitState()
                activity.btnSubmit.setText(R.string.feedback_submitting)
                // Blocks every touch on the window while the request runs; this listener never
                // clears the flag.
                activity.window.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

                val params = mutableMapOf(
                    "source" to "android_settings",
                    "platform" to "android"
                )
                if (!noReasons) {
                    // Reasons are joined in the collection's iteration order, so codes a and b
                    // give "a,b"; with no reasons the key is left out.
                    params["reason"] = selected.toList().joinToString(",")
                }
                FeedbackManager.submit(content, params) { UiResultCallback(activity, 1)(it) }
            }
        }
    }
}
