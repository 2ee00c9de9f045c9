/*
 * One object serves two fragments. As an activity-result callback it passes a picked audio file to
 * HomeFragment, and as a fragment-result listener it starts batch hot-word deletion for
 * HotWordsFragment. Each path casts fragment to its own type, so an instance may only be used on
 * the path matching its fragment, or the cast throws.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.app.Activity
import android.os.Bundle
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import kotlinx.coroutines.launch

class FragmentResultHandler2(val fragment: BaseFragment) : ActivityResultCallback<ActivityResult>, FragmentResultListener {
    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.data?.let { uri ->
                val ctx = fragment as HomeFragment
                val c = ctx.requireContext()
                // The name comes from the _display_name column of the first row. A null cursor,
                // missing column or empty result falls back to "audio_" plus the current
                // milliseconds.
                val displayName = c.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                    val idx = cursor.getColumnIndex("_display_name")
                    if (idx >= 0 && cursor.moveToFirst()) cursor.getString(idx) else null
                } ?: "audio_" + System.currentTimeMillis()
                val msg = ctx.getString(R.string.file_upload_processing)
                // The upload runs in the view lifecycle scope, so it is cancelled when the view is
                // destroyed.
                ctx.viewLifecycleOwner.lifecycleScope.launch {
                    ctx.handleUploadFileSelected(c, displayName, uri, displayName)
                }
            }
        }
    }

    override fun onFragmentResult(key: String, bundle: Bundle) {
        if (bundle.getString("result_action") != "confirm") return
        val ctx = fragment as HotWordsFragment
        // A copy is taken, so the batch is fixed even if the selection changes later.
        val selectedIds = ctx.adapter.selectedIds.toList()
        if (selectedIds.isEmpty()) {
            ctx.exitMultiSelect()
            return
        }
        Stat.track("click", 110, mapOf("position" to "hot_words_batch_del_hotword_confirm", "count" to selectedIds.size.toString()), Stat.Priority.LOW)
        // Disabled before the deletion coroutine starts; binding!! throws if the view binding is
        // gone.
        ctx.binding!!.deleteSelectedButton.isEnabled = false
        ctx.viewLifecycleOwner.lifecycleScope.launch {
            batchDeleteHotWords(ctx, selectedIds)
        }
    }
}
