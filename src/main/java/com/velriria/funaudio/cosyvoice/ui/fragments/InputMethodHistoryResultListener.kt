/*
 * Receives fragment results for the input-method history screen and hands them to the fragment as
 * coroutines on its view lifecycle scope. Kind 0 carries edited text with its database id; any
 * other kind carries a clear-all dialog's action.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.Stat
import kotlinx.coroutines.launch

class InputMethodHistoryResultListener(
    val fragment: InputMethodHistoryFragment,
    val kind: Int
) : FragmentResultListener {

    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        when (kind) {
        // A missing id reads as -1. An edit is applied only when the id is at least 0 and the text
        // is present; otherwise the result is dropped without a log.
        0 -> { val dbId = bundle.getLong("db_id", -1L)
                val newText = bundle.getString("new_text")
                if (dbId >= 0 && newText != null) {
                    // Launching on the view lifecycle scope cancels the work when the fragment's
                    // view is destroyed.
                    fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.handleEditResult(newText, dbId) }
                }
        }
        else -> { when (bundle.getString("result_action")) {
                    "confirm" -> {
                        Stat.track("click", 110,
                            mapOf("position" to "home_history_clear_all_confirm"), Stat.Priority.LOW)
                        fragment.viewLifecycleOwner.lifecycleScope.launch { fragment.confirmClearAll() }
                    }
                }
            }
        }
    }

}
