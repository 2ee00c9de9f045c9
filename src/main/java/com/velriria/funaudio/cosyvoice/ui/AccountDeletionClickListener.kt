/*
 * Handles the two buttons of the account deletion screen: kind 0 closes the activity, and any
 * other kind asks for confirmation before deleting.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import com.alibaba.fastjson2.reader.E0_2
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

internal class AccountDeletionClickListener(
    private val activity: AccountDeletionActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (kind) {
        0 -> {
            activity.finish()
        }
        else -> {
            // Nothing happens until a reason has been selected.
            val reason = activity.selectedReason ?: return
            // The listener is registered before the dialog is shown, under the same request key
            // the dialog uses, and is bound to the activity lifecycle. Registering again on a
            // later click replaces the earlier listener for that key.
            activity.supportFragmentManager.setFragmentResultListener(
                "request_delete_account",
                activity,
                E0_2(1, activity, reason),
            )
            FragmentFactory
                .newConfirmDialog(
                    title = activity.getString(R.string.dialog_delete_data_title),
                    message = activity.getString(R.string.dialog_delete_data_content),
                    confirmText = activity.getString(R.string.dialog_delete_title),
                    cancelText = activity.getString(R.string.cancel),
                    requestKey = "request_delete_account",
                    style = "warning",
                ).show(
                    activity.supportFragmentManager,
                    "confirm_delete_account",
                )
        }
        }
    }
}
