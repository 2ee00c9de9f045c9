/*
 * Handles fragment results for the search screen. With action 0 it saves an edited record text.
 * With any other action it asks for confirmation before deleting a record that is still in the
 * current result list, and the delete itself then goes through DeleteConfirmListener.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import com.velriria.funaudio.cosyvoice.R
import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentFactory
import kotlinx.coroutines.launch

class SearchResultListener(private val activity: SearchActivity, private val action: Int) : FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        when (action) {
            0 -> {
                val dbId = bundle.getLong("db_id", -1L)
                val newText = bundle.getString("new_text")
                // A missing db_id reads as -1, so a bundle without a valid id or without new_text
                // is ignored.
                if (dbId >= 0 && newText != null) {
                    activity.lifecycleScope.launch { activity.updateRecordText(dbId, newText) }
                }
            }
            else -> {
        val dbId = bundle.getLong("db_id", -1L)
                val existsInList = activity.recordAdapter.indexOfStableId(dbId) >= 0
                if (!existsInList) {
            Logger.w("SearchActivity", "delete request: dbId=$dbId not found in results, skip")
        } else {
            // The key includes the id, so dbId 42 gives search_delete_confirm_42 and confirmations
            // for different records never reach each other's listener. The listener is registered
            // before the dialog is shown and is tied to the activity's lifecycle.
            val deleteDialogResultKey = "search_delete_confirm_$dbId"

            activity.supportFragmentManager.setFragmentResultListener(deleteDialogResultKey, activity, DeleteConfirmListener(activity, deleteDialogResultKey, dbId))
            FragmentFactory.newConfirmDialog(
                activity.getString(R.string.search_delete_title),
                activity.getString(R.string.search_delete_message),
                activity.getString(R.string.search_delete_confirm),
                activity.getString(R.string.search_delete_cancel),
                deleteDialogResultKey,
                "warning"
            ).show(activity.supportFragmentManager, "confirm_delete")
        }
            }
        }
    }
}
