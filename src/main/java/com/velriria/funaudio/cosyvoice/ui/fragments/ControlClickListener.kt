package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import android.view.View
import com.velriria.funaudio.cosyvoice.tools.Logger

/**
 * Single click listener shared by several sheets and views; kind selects the branch, and target
 * and payload are cast to the types that branch expects, so a mismatched pair throws
 * ClassCastException on click.
 * Build copy: only the history privacy banner's close (kind 2) is joined; the full file is in src/pending.
 */
class ControlClickListener(
    val kind: Int,
    val target: Any,
    val payload: Any
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
        2 -> { val fragment = payload as InputMethodHistoryFragment
                (target as View).visibility = View.GONE
                try {
                    val context = fragment.requireContext()
                    context.getSharedPreferences("app_setting_prefs", Context.MODE_PRIVATE).edit()
                        .putBoolean("history_privacy_banner_dismissed", true).apply()
                } catch (e: Exception) {
                    Logger.w("InputMethodHistoryFrag", "privacy banner: persist flag failed, cause=${e.message}")
                }
            }
        }
    }
}
