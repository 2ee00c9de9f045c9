/*
 * Handles the privacy policy dialog buttons: kind 0 records agreement, and any other kind closes
 * the app's activities.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import com.velriria.funaudio.cosyvoice.AppPreferences

internal class PrivacyPolicyClickListener(
    private val fragment: PrivacyPolicyDialogFragment,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
        0 -> {
            val context = fragment.requireContext()
            AppPreferences.getTutorialPrefs(context)
                .edit()
                .putBoolean("privacy_policy_agreed", true)
                .apply()
            // Agreement is saved before the dialog is dismissed, and the listener runs after
            // dismissal. When policyListener is null, nothing more happens.
            fragment.dismiss()
            fragment.policyListener?.invoke()
        }
        1 -> {
            // finishAffinity finishes this activity and all activities below it in the task that
            // share its affinity.
            val activity = fragment.requireActivity()
            activity.finishAffinity()
        }
        else -> {
            fragment.requireActivity().finishAffinity()
        }
        }
    }
}
