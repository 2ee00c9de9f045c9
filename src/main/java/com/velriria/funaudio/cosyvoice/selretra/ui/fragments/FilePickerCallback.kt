/*
 * Serves the upload-history screen in two ways. It takes a document picker's result, resolves a
 * display name for the chosen URI and hands both to the fragment in a coroutine. It also takes a
 * fragment result that, when confirmed, logs a click and opens another confirmation dialog.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.fragments

import android.app.Activity
import android.os.Bundle
import android.provider.OpenableColumns
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.selretra.ConfirmDialogs
import kotlinx.coroutines.launch

class FilePickerCallback(val fragment: CustomUploadHistoryFragment) :
    ActivityResultCallback<ActivityResult>,
    FragmentResultListener {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode != Activity.RESULT_OK) {
            return
        }
        val intent = result.data ?: return
        val uri = intent.data ?: return
        val context = fragment.requireContext()
        // The name comes from the DISPLAY_NAME column of the first row; a null cursor, missing
        // column, empty cursor or null value falls back to "audio_" plus the current time in
        // milliseconds.
        val displayName =
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                val index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (index >= 0 && cursor.moveToFirst()) {
                    cursor.getString(index)
                } else {
                    null
                }
            } ?: "audio_${System.currentTimeMillis()}"
        val title = fragment.getString(R.string.selretra_upload_history_custom_file)
        // The coroutine is cancelled with the fragment's view, and viewLifecycleOwner throws if no
        // view exists.
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.handleFileSelected(
                title,
                uri,
                displayName
            )
        }
    }

    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        // requestKey is not checked; any action other than "confirm", or none, is ignored.
        val resultAction = bundle.getString("result_action")
        when (resultAction) {
            "confirm" -> {
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "history_menu_clear_all_files_confirm"),
                    Stat.Priority.LOW
                )
                // The dialog is shown only while the fragment has an activity.
                fragment.activity?.let { safeActivity ->
                    ConfirmDialogs.showConfirm(3, safeActivity, HistoryMenuCallback(fragment, 0))
                }
            }
        }
    }
}
