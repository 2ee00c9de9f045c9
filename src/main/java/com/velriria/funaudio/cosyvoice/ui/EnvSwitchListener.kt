/*
 * Handles the fragment results for the debug screen's environment switch, in two steps chosen by
 * kind. Any kind other than 0 takes an "env" choice, checks it and stores it in the activity's
 * pendingEnvSwitch, then shows a warning confirm dialog. Kind 0 takes the dialog's result and, on
 * "confirm", clears pendingEnvSwitch and hands the stored target to EnvSwitcher. The confirm step
 * only acts after the choice step has stored a target.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import com.velriria.funaudio.cosyvoice.AccountLogoutCoordinator
import com.velriria.funaudio.cosyvoice.BuildInfo
import com.velriria.funaudio.cosyvoice.EnvSwitcher
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/**
 * kind 0 is the confirm step; every other value is the choice step.
 */
class EnvSwitchListener(
    val activity: DebugSettingsActivity,
    val kind: Int,
) : FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        when (kind) {
            0 -> {
                // Only "confirm" goes on. Any other or missing result leaves pendingEnvSwitch set.
                val result = bundle.getString("result_action")
                if (result == "confirm") {
                    val target = activity.pendingEnvSwitch
                    // A null or empty target is logged and nothing is switched.
                    if (target.isNullOrEmpty()) {
                        Logger.e("DebugSettingsActivity", "performEnvSwitch: empty target env, abort")
                    } else {
                        // Cleared before switching, so a second confirm finds no target and
                        // aborts.
                        activity.pendingEnvSwitch = null
                        EnvSwitcher.switchEnvironment(activity.applicationContext, target)
                    }
                }
            }

            else -> {
                // Only "pre" and "production" pass the check below.
                val target = bundle.getString("env")
                // Ignore empty targets, switches while another switch or a logout is running, and unknown envs
                if (!target.isNullOrEmpty() &&
                    !EnvSwitcher.switchInProgress.get() &&
                    !AccountLogoutCoordinator.logoutInProgress.get() &&
                    target in setOf("pre", "production")
                ) {
                    val current = BuildInfo.env
                    // Picking the environment already in use is logged and no dialog appears.
                    if (target == current) {
                        Logger.i("DebugSettingsActivity", "confirmEnvSwitch: target == current ($current), skip")
                    } else {
                        // Stored before the dialog opens so the confirm step can read it later.
                        activity.pendingEnvSwitch = target
                        val title = activity.getString(com.velriria.funaudio.cosyvoice.R.string.env_switch_title)
                        // Any current value other than "production" is shown with the pre name,
                        // e.g. current "pre" and target "production" give the pre name as from and
                        // the production name as to.
                        val from = activity.getString(
                            when (current) {
                                "production" -> com.velriria.funaudio.cosyvoice.R.string.env_name_production
                                else -> com.velriria.funaudio.cosyvoice.R.string.env_name_pre
                            }
                        )
                        val to = activity.getString(
                            when (target) {
                                "production" -> com.velriria.funaudio.cosyvoice.R.string.env_name_production
                                else -> com.velriria.funaudio.cosyvoice.R.string.env_name_pre
                            }
                        )
                        val message = activity.getString(com.velriria.funaudio.cosyvoice.R.string.env_switch_message, from, to)
                        val positive = activity.getString(com.velriria.funaudio.cosyvoice.R.string.env_switch_confirm)
                        val negative = activity.getString(com.velriria.funaudio.cosyvoice.R.string.common_cancel)
                        // The dialog reports back under "request_env_switch_confirm"; the kind 0
                        // branch reads a "result_action" value from that result.
                        FragmentFactory
                            .newConfirmDialog(
                                title = title,
                                message = message,
                                confirmText = positive,
                                cancelText = negative,
                                requestKey = "request_env_switch_confirm",
                                style = "warning",
                            ).show(activity.supportFragmentManager, "env_switch_confirm")
                    }
                }
            }
        }
    }
}
