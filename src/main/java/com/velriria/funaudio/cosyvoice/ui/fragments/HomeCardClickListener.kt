/*
 * Handles taps on two home-screen cards, chosen by kind. Kind 0 logs a low-priority click for the
 * attention card and opens AttentionListActivity. Any other kind logs the review-card click and,
 * when the host is MainActivity, dismisses its dialog fragments and switches to the history tab.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Intent

import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.ui.AttentionListActivity
import com.velriria.funaudio.cosyvoice.ui.MainActivity

class HomeCardClickListener(val fragment: HomeFragment, val kind: Int) : ActionCallback {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                Stat.track("click", 110, mapOf("position" to "home_attention_card"), Stat.Priority.LOW)
                fragment.startActivity(Intent(fragment.requireContext(), AttentionListActivity::class.java))
            }
            else -> {
                Stat.track("click", 110, mapOf("position" to "home_review_card"), Stat.Priority.LOW)
                // A host that is not MainActivity makes this null, so the tap only records the
                // tracking event.
                val activity = fragment.activity as? MainActivity
                if (activity != null && activity.tabHome != null) {
                    MainActivity.dismissDialogFragments(activity.supportFragmentManager)
                    activity.switchFragment(activity.historyFragment)
                    activity.updateTabSelection(activity.tabHistory, activity.tabs)
                }
            }
        }
        return Unit
    }
}
