package com.velriria.funaudio.cosyvoice.ui.fragments

import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.Stat
import kotlinx.coroutines.launch

/**
 * Handles two results, and the cast in each path expects a different host fragment: HomeFragment
 * for the picked file, HotWordsFragment for the delete confirmation. (Build copy: the picked-file
 * result stays in src/pending.)
 */
class FragmentResultHandler2(val fragment: BaseFragment) : FragmentResultListener {
    override fun onFragmentResult(key: String, bundle: Bundle) {
        // Only an explicit confirm continues; cancel or dismiss leaves the selection unchanged.
        if (bundle.getString("result_action") != "confirm") return
        val ctx = fragment as HotWordsFragment
        // The selection is copied so later changes to the adapter do not affect the IDs being
        // deleted.
        val selectedIds = ctx.adapter.selectedIds.toList()
        // With nothing selected, confirming only leaves multi-select mode.
        if (selectedIds.isEmpty()) {
            ctx.exitMultiSelect()
            return
        }
        Stat.track("click", 110, mapOf("position" to "hot_words_batch_del_hotword_confirm", "count" to selectedIds.size.toString()), Stat.Priority.LOW)
        // The button stays disabled while the batch delete runs, which prevents a second
        // submission.
        ctx.binding!!.deleteSelectedButton.isEnabled = false
        ctx.viewLifecycleOwner.lifecycleScope.launch {
            batchDeleteHotWords(ctx, selectedIds)
        }
    }
}
