/*
 * Runs one of several settings actions chosen by kind, with owner cast to the type that kind
 * needs. Only kind 2 returns a value: a list of five log-level items numbered 0 to 4, from verbose
 * to error. Every other kind returns Unit, and kind 1 discards the wrapped function's result.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.Intent
import com.velriria.funaudio.cosyvoice.R

class SettingsActionFunction(private val kind: Int, private val owner: Any) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                (owner as AccountSettingsActivity).startActivity(
                    Intent(owner, AccountDeletionActivity::class.java)
                )
            }
            1 -> {
                // Forward to the wrapped callback
                @Suppress("UNCHECKED_CAST")
                (owner as () -> Any?)()
            }
            2 -> {
                val activity = owner as DebugSettingsActivity
                // The numbers follow the array order, so each item's position matches its level
                // value.
                val levelItems = arrayOf(
                    LogLevelItem(0, activity.getString(R.string.btn_log_level_verbose)),
                    LogLevelItem(1, activity.getString(R.string.btn_log_level_debug)),
                    LogLevelItem(2, activity.getString(R.string.btn_log_level_info)),
                    LogLevelItem(3, activity.getString(R.string.btn_log_level_warning)),
                    LogLevelItem(4, activity.getString(R.string.btn_log_level_error))
                )
                return levelItems.toList()
            }
            else -> {
                (owner as MainActivity).proceedWithStartup()
            }
        }
        return Unit
    }
}
