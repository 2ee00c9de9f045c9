/*
 * Handles two onboarding buttons, chosen by action. Action 0 (start) works only while the next
 * button is enabled. It logs the onboarding duration, reads the selected role from the first pager
 * fragment, and reports a positive roleId. Any other action (skip) logs the click. Both paths then
 * mark onboarding completed, open MainActivity on a fresh task, and finish this activity.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Intent
import android.view.View
import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.AppLauncher
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.OnboardingRoleFragment

class OnboardingClickListener(private val activity: OnboardingActivity, private val action: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
            if (activity.binding.nextButton.isEnabled) {
                    // The elapsed time is measured from app launch and sent as a string. For
                    // example, 5000 ms becomes "5000".
                    val elapsed = System.currentTimeMillis() - AppLauncher.startTimeMillis
                    Stat.track("click", 110, mapOf(
                        "position" to "onboarding_identify_start",
                        "onboarding_duration_ms" to elapsed.toString(),
                    ))
                    // "f0" is the tag that ViewPager2's FragmentStateAdapter gives the fragment
                    // whose item id is 0. A missing fragment or binding, or a selectedIndex below
                    // 0, gives null here.
                    val roleId = (activity.supportFragmentManager.findFragmentByTag("f0") as? OnboardingRoleFragment)
                        ?.binding?.bubbleCloud?.selectedIndex
                        ?.takeIf { it >= 0 }
                        ?.let { idx -> RoleSpecTable.roles[idx].roleId }
                    // A null or non-positive roleId skips the profile update but still completes
                    // onboarding.
                    if (roleId != null && roleId > 0) {
                        Logger.i("OnboardingActivity", "finishOnboarding: report roleId=$roleId")
                        AccountManager.updateProfileNative(roleId)
                    } else {
                        Logger.w("OnboardingActivity", "finishOnboarding: roleId=$roleId, skip updateProfileAsync")
                    }
                    AppPreferences.markOnboardingCompleted(activity)
                    activity.startActivity(Intent(activity, MainActivity::class.java).apply {
                        // NEW_TASK together with CLEAR_TASK clears the existing task, so pressing
                        // back from MainActivity does not return to onboarding.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    })
                    activity.finish()
                }
            }

            else -> {
            Logger.i("OnboardingActivity", "skip clicked")
                Stat.track("click", 110, mapOf("position" to "onboarding_identify_skip"))
                AppPreferences.markOnboardingCompleted(activity)
                activity.startActivity(Intent(activity, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                })
                activity.finish()
            }
        }
    }
}
