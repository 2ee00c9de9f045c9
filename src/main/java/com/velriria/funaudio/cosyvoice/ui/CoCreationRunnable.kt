/*
 * Runs on the main activity as a Runnable and does one of two jobs, chosen by action. Action 0
 * finishes a pending guide check. It clears the pending flag, then shows the co-creation guide
 * confirm dialog only if the activity is alive, the refresh succeeded, no update dialog is marked,
 * CoCreationManager allows it, and the fragment manager can still take a transaction. Any other
 * action reports the result of submitting agreement: an error toast and a guide-shown note on
 * failure, and only a log line on success.
 */
package com.velriria.funaudio.cosyvoice.ui

import com.velriria.funaudio.cosyvoice.CoCreationManager
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/** 共创引导：刷新后展示引导弹窗（action 0），以及提交同意后的结果反馈（其它 action）。 */
internal class CoCreationRunnable(
    private val activity: MainActivity,
    private val success: Boolean,
    private val action: Int,
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
            // The flag is cleared before any early exit, so every branch, including each skip,
            // leaves coCreationGuidePending false.
            activity.coCreationGuidePending = false
                if (activity.isFinishing || activity.isDestroyed) {
                    // Activity 已结束，不再展示
                } else if (!success) {
                    Logger.w("MainActivity", "maybeShowCoCreationGuide: refresh failed, skip guide")
                } else if (activity.coCreationGuideChecked || activity.hasAppUpdateDialog()) {
                    Logger.i("MainActivity", "maybeShowCoCreationGuide: update dialog present, skip guide")
                } else if (CoCreationManager.shouldShowGuide(activity)) {
                    val fm = activity.supportFragmentManager
                    // Showing a DialogFragment after state is saved throws IllegalStateException.
                    // The tag lookup stops a second guide dialog from being added while one is
                    // already attached.
                    if (!fm.isStateSaved && !fm.isDestroyed && fm.findFragmentByTag("co_creation_guide") == null) {
                        // The dialog reports the user's choice under the request key
                        // "request_co_creation_guide" and is tagged "co_creation_guide", the same
                        // tag checked above.
                        FragmentFactory.newConfirmDialog(
                            title = activity.getString(R.string.co_creation_guide_title),
                            message = activity.getString(R.string.co_creation_guide_message),
                            confirmText = activity.getString(R.string.common_confirm_ok),
                            cancelText = activity.getString(R.string.common_confirm_cancel),
                            "request_co_creation_guide",
                            "normal",
                            false,
                            false,
                            false,
                        ).show(fm, "co_creation_guide")
                        MainActivity.trackEvent(111, "co_creation_guide_show")
                        Logger.i("MainActivity", "guide dialog shown")
                    }
                }
            }
            else -> {
            // 提交共创同意后的结果反馈
            if (!activity.isFinishing && !activity.isDestroyed) {
                if (success) {
                    Logger.i("MainActivity", "submitCoCreationAgree: update success")
                } else {
                    // On failure the guide is still noted as shown, the same as in the decline
                    // path of the guide dialog.
                    Logger.e("MainActivity", "submitCoCreationAgree: update failed, note guide shown")
                    ToastUtils.showResourceText(activity, R.string.co_creation_invite_failed, style = ToastUtils.Style.ERROR)
                    CoCreationManager.noteGuideShown(activity)
                }
            }
        }
        }
    }
}
