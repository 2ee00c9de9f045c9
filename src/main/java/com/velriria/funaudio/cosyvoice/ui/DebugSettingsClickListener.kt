/*
 * Handles clicks on the debug settings screen, where the integer `kind` picks one action. The
 * actions are closing the screen, copying recent task ids to the clipboard, clearing tutorial or
 * guide flags, starting or retrying a latency run, or opening the environment selection sheet. The
 * latency branches read and replace the state of the activity's `latency` runner. Kind 4 sets its
 * timing fields and state before it calls `dispatchAttempt`.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.SystemClock
import android.view.View
import android.widget.EditText
import com.velriria.funaudio.cosyvoice.AccountLogoutCoordinator
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.DeviceMetadata
import com.velriria.funaudio.cosyvoice.EnvSwitcher
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.RunState
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.EnvSelectionSheetFragment

class DebugSettingsClickListener(
    val activity: DebugSettingsActivity,
    val kind: Int
) : View.OnClickListener {
        /**
         * Kinds 0 to 5 each have their own branch; any other value, including a negative one,
         * falls to `else` and opens the environment sheet.
         */
        override fun onClick(v: View) {
            when (kind) {
            0 -> {
                activity.finish()
            }
            1 -> {
                Logger.d("DebugSettingsActivity", "copyRecentTaskIds")
                // An empty id string copies nothing and shows an info toast instead.
                if (activity.recentTaskIds.isEmpty()) {
                    ToastUtils.showResourceText(activity, R.string.debug_settings_toast_no_task_ids)
                } else {
                    val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    // The whole `recentTaskIds` string becomes one plain-text clip, and
                    // "recent_task_ids" is only its label.
                    val clip = ClipData.newPlainText("recent_task_ids", activity.recentTaskIds)
                    clipboard.setPrimaryClip(clip)
                    ToastUtils.showResourceText(activity, R.string.debug_settings_toast_copy_task_ids, style = ToastUtils.Style.SUCCESS)
                }
            }
            2 -> {
                Logger.i("DebugSettingsActivity", "clear onboarding cache")
                // Removing the keys, rather than setting them false, leaves readers to see them as
                // absent; `apply` writes them asynchronously.
                AppPreferences.getTutorialPrefs(activity).edit()
                    .remove("tutorial_completed")
                    .remove("onboarding_completed")
                    .remove("source_completed")
                    .apply()
                ToastUtils.showResourceText(activity, R.string.debug_settings_toast_clear_onboarding, style = ToastUtils.Style.SUCCESS)
            }
            3 -> {
                Logger.i("DebugSettingsActivity", "clear keyboard guide cache")
                AppPreferences.getTutorialPrefs(activity).edit()
                    .remove("swipe_guide_shown")
                    .remove("qa_search_guide_shown")
                    .apply()
                ToastUtils.showResourceText(activity, R.string.debug_settings_toast_clear_keyboard_guide, style = ToastUtils.Style.SUCCESS)
            }
            4 -> {
                val runner = activity.latency
                val id = activity.findViewById<EditText>(R.id.et_debug_latency_id).text.toString()
                // This returns silently, with no toast, when the state says a run cannot start.
                if (!runner.state.canStart) return
                // On a false check only the state message changes to "not_ready", so the timing
                // fields keep their old values.
                if (!(runner.authCheck() as Boolean)) {
                    runner.updateState(runner.state.copy(message = "not_ready"))
                    return
                }
                // Wall-clock millis become the `netId`, and `elapsedRealtime` is the monotonic
                // baseline; `lastResultElapsed` starts equal to it, so the first interval counts
                // from the run start.
                runner.startedAtMs = System.currentTimeMillis()
                runner.runStartElapsed = SystemClock.elapsedRealtime()
                runner.lastResultElapsed = runner.runStartElapsed
                // Drop control characters and cap the id length.
                val safeId = id.filter { !it.isISOControl() }.take(160)
                // The filtered id goes to `runId`, while the new `RunState` below takes its
                // `runId` from `secondarySource`.
                runner.runId = safeId
                runner.deviceMetadata = runner.primarySource() as DeviceMetadata
                // This replaces the whole state, so earlier channel results and messages are
                // dropped; `netId` is the start millis as decimal text.
                runner.updateState(RunState(netId = runner.startedAtMs.toString(), runId = runner.secondarySource() as String, running = true))
                // This is called only after `running` is true in the state.
                runner.dispatchAttempt()
            }
            5 -> {
                val runner = activity.latency
                // A retry happens only from a failed state that also passes `authCheck`.
                if (!runner.state.failed) return
                if (!(runner.authCheck() as Boolean)) return
                // Only channels whose status is "failed" are resent. For example, local "failed",
                // oss "failed" and `uploadBusy` true give `includeLocal` true and `includeOss`
                // false.
                runner.deliverReport(
                    includeLocal = runner.state.local == "failed",
                    includeSls = runner.state.sls == "failed",
                    includeOss = runner.state.oss == "failed" && !runner.state.uploadBusy
                )
            }
            else -> {
                // If either an environment switch or a logout is running, the sheet is not opened.
                if (EnvSwitcher.switchInProgress.get() || AccountLogoutCoordinator.logoutInProgress.get()) {
                    ToastUtils.showResourceText(activity, R.string.env_selection_busy)
                    return
                }
                EnvSelectionSheetFragment().show(activity.supportFragmentManager, "env_selection")
            }
            }

        }
    }
