/*
 * Handles the result of the account deletion confirm dialog. On confirm it reads the optional
 * description, disables the submit button, covers the screen with a blocking progress overlay and
 * starts the deletion, using payload as the reason. owner must be an AccountDeletionActivity and
 * payload a String. Kinds other than 1 do nothing.
 */
package com.alibaba.fastjson2.reader

import com.velriria.funaudio.cosyvoice.R
import android.view.Gravity
import android.os.Bundle
import android.text.Editable
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar

import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentResultListener

import com.velriria.funaudio.cosyvoice.AccountManager
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.AccountDeletionActivity
import com.velriria.funaudio.cosyvoice.ui.WindowInsetsDeleteCallback

/**
 * Serves two roles: a fragment result listener for the activity in owner, and a reflection visitor
 * where owner is an annotation and payload a FieldBuilder.
 * (Build copy: kind 1, the account deletion confirm, only; the full file is in src/pending.)
 */
class E0_2(val kind: Int, val owner: Any, val payload: Any) : FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        when (kind) {
            1 -> {
                if (bundle.getString("result_action") == "confirm") {
                    val activity = owner as AccountDeletionActivity
                    val text: Editable? = activity.etDescription.text
                    // A blank description is sent as null. For example, "   " becomes null and "
                    // spam " becomes "spam".
                    val s2 = text?.toString()?.trim()?.takeIf { it.isNotEmpty() }
                    // Submit is disabled so a second tap cannot start another deletion while one
                    // is running.
                    activity.btnSubmit.setClickable(false)
                    // Blocking overlay with a progress spinner while the deletion runs
                    if (activity.contentFrame == null) {
                        val layout = FrameLayout(activity)
                        layout.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                        layout.setBackgroundColor(ContextCompat.getColor(activity, R.color.account_deletion_overlay))
                        layout.setClickable(true)
                        layout.setFocusable(true)
                        val view: View = ProgressBar(activity)
                        view.setLayoutParams(FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
                        layout.addView(view)
                        activity.findViewById<ViewGroup>(android.R.id.content).addView(layout)
                        activity.contentFrame = layout
                    }
                    val s3 = payload as String
                    Logger.i("AccountDeletionActivity", "submitDeleteAccount: reason=$s3")
                    // The result of the deletion comes back through a WindowInsetsDeleteCallback
                    // that holds the activity.
                    AccountManager.deleteAccountNative(s3, s2, WindowInsetsDeleteCallback(activity))
                }
                return
            }
        }
    }
}
