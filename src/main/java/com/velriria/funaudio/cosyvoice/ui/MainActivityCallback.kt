package com.velriria.funaudio.cosyvoice.ui

import app.sdk.MtopHelper
import callbacks.AccountLogger
import com.velriria.funaudio.cosyvoice.update.UpdatePolicy
import com.velriria.funaudio.cosyvoice.update.UpdateType

/**
 * (Build copy: only registry 0, the start-up update dialog; 1–3, hiding the bottom navigation while
 * the keyboard shows and the navigation bar colour, stay in the full file in src/pending.)
 */
class MainActivityCallback(private val registry: Int, private val binding: Any) : AccountLogger {
    override fun invoke(first: Any?, second: Any?): Any? {
        when (registry) {
            else -> {
                // 有可用更新时展示更新弹窗
                val type = first as UpdateType
                val policy = second as UpdatePolicy?
                if (type != UpdateType.NONE && policy != null) {
                    val activity = binding as MainActivity
                    // Set before showing so a pending co-creation guide skips itself while the
                    // update dialog is up.
                    activity.coCreationGuideChecked = true
                    MtopHelper.showUpdateDialog(activity.supportFragmentManager, type, policy)
                }
            }
        }
        // Always returns Unit whatever the branch.
        return Unit
    }
}
