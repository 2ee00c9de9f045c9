/*
 * Pairs a one-shot fragment result listener with a confirm dialog that reports under the same key,
 * so the callback runs only on a confirm answer.
 */
package com.velriria.funaudio.cosyvoice.selretra

import android.app.Activity
import androidx.fragment.app.FragmentActivity
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory

/** The final confirmation before a bulk delete (kind 2: all notes); its confirm runs [onConfirm]. */
object ConfirmDialogs {
    @JvmStatic
    fun showConfirm(kind: Int, activity: Activity, onConfirm: () -> Any?) {
        val fm = (activity as FragmentActivity).supportFragmentManager
        // kind only separates the keys: kind 2 listens on confirm_dialogs_2, and the dialog texts
        // are the same for every kind.
        val key = "confirm_dialogs_$kind"
        fm.setFragmentResultListener(key, activity) { _, result ->
            fm.clearFragmentResultListener(key)
            if (result.getString("result_action") == "confirm") onConfirm()
        }
        FragmentFactory.newConfirmDialog(
            activity.getString(R.string.history_clear_all_notes_final_title),
            activity.getString(R.string.history_clear_all_notes_final_message),
            activity.getString(R.string.history_clear_all_confirm),
            activity.getString(R.string.common_confirm_cancel),
            key,
        ).show(fm, key)
    }
}
