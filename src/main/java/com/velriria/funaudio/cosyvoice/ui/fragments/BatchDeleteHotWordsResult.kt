/*
 * Applies a batch-delete outcome on the main thread. On success it removes the ids from the local
 * list, leaves multi-select, refreshes, tracks, toasts and reloads; on failure it only logs and
 * toasts.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils

internal fun batchDeleteHotWordsResult(
    fragment: HotWordsFragment,
    result: Any?,
    ids: List<String>
) {
    fragment.binding?.let { binding ->
        val exception = (result as? Result<*>)?.exceptionOrNull()
        if (exception == null) {
            Logger.d("HotWordsFragment", "batchDeleteHotWords success: ${ids.size} ids")

            fragment.allHotwords.removeAll { it.id in ids }
            fragment.exitMultiSelect()
            fragment.refreshAfterChange()
            Stat.track("result", 114, mapOf(
                "position" to "hot_words_batch_del_hotword_finish",
                "count" to ids.size.toString()
            ), Stat.Priority.LOW)
            ToastUtils.showResourceText(
                fragment.requireContext(),
                R.string.batch_delete_success,
                ToastUtils.Style.SUCCESS
            )

            fragment.loadHotwords()
        } else {
            Logger.e("HotWordsFragment", "batchDeleteHotWords failed: ${exception.javaClass.simpleName}")
            ToastUtils.showResourceText(
                fragment.requireContext(),
                R.string.batch_delete_failed,
                ToastUtils.Style.ERROR
            )
        }
        // Runs after either branch, but not when binding was already null at entry.
        fragment.binding?.deleteSelectedButton?.isEnabled = true
    }
}
