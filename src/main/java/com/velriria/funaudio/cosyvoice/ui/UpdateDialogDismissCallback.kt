/*
 * Clears MainActivity's update-dialog mark once the update dialog fragment is removed, which
 * allows the co-creation guide to show again.
 */
package com.velriria.funaudio.cosyvoice.ui

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.velriria.funaudio.cosyvoice.update.AppUpdateDialogFragment
import fragmentcallbacks.FragmentCallbacks

/** 更新弹窗移除后清除更新弹窗标记。 */
internal class UpdateDialogDismissCallback(
    private val activity: MainActivity,
) : FragmentCallbacks(0) {
    override fun onFragmentRemoved(fm: FragmentManager, f: Fragment) {
        // Other fragments that are removed leave the flag unchanged.
        if (f is AppUpdateDialogFragment) {
            activity.coCreationGuideChecked = false
        }
    }
}
