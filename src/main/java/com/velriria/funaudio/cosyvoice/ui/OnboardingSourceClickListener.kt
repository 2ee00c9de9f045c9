/*
 * Handles the continue and skip buttons of the onboarding source screen: kind 0 continues and any
 * other kind skips. Both log, record a click event with a position name, and mark source_completed
 * in the tutorial preferences. Both then replace the task with MainActivity.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Intent
import android.view.View
import com.velriria.funaudio.cosyvoice.AppPreferences
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger

internal class OnboardingSourceClickListener(
    private val activity: OnboardingSourceActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
        0 -> {
            // Continue acts only while the next button is enabled, and skip has no such check.
            if (activity.binding.nextButton.isEnabled) {
                Logger.i(
                    "OnboardingSourceActivity",
                    "continue clicked, selectedIndex=${activity.binding.bubbleCloud.selectedIndex}",
                )
                Stat.track("click", 110, mapOf("position" to "onboarding_source_continue"))
                AppPreferences.getTutorialPrefs(activity)
                    .edit()
                    .putBoolean("source_completed", true)
                    .apply()
                val intent = Intent(activity, MainActivity::class.java)
                // NEW_TASK with CLEAR_TASK removes the onboarding screens from the back stack, so
                // Back from MainActivity does not return here. finish closes this activity as
                // well.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
                activity.startActivity(intent)
                activity.finish()
            }
        }
        else -> {
            Logger.i("OnboardingSourceActivity", "skip clicked")
            Stat.track("click", 110, mapOf("position" to "onboarding_source_skip"))
            AppPreferences.getTutorialPrefs(activity)
                .edit()
                .putBoolean("source_completed", true)
                .apply()
            val intent = Intent(activity, MainActivity::class.java)
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            activity.startActivity(intent)
            activity.finish()
        }
        }
    }
}
