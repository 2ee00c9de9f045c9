/*
 * Runs a hotword text update and turns its result into list and toast changes. The update call
 * runs in the caller's context. Only the follow-up switches to the main thread, where the
 * fragment's binding, allHotwords and adapters are touched.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import app.ui.lists.HotWordItem
import com.velriria.funaudio.cosyvoice.HotwordManager
import com.velriria.funaudio.cosyvoice.HotwordManagerExt
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sends the edit, then reports the outcome on the main thread; on failure the list entry is
 * put back to [previous], the entry the edit replaced.
 */
internal suspend fun HotWordsFragment.editHotwordBlock(
    original: HotWordItem,
    text: String,
    previous: HotWordItem
) {
    val result = HotwordManagerExt.updateHotword(original.id, text)

    withContext(Dispatchers.Main) {
        // Once the view is gone, a late result changes nothing, not even the list rollback.
        if (binding == null) return@withContext

        result.exceptionOrNull()?.let {
            // Put the captured item back in the list
            val index = allHotwords.indexOfFirst { it.id == original.id }
            // If the entry was removed meanwhile, the index is -1 and nothing is restored, but the
            // failure toast still shows.
            if (index >= 0) {
                allHotwords[index] = previous
                rebuildAdapters()
            }
            ToastUtils.showResourceText(
                requireContext(),
                R.string.hotword_edit_failed,
                style = ToastUtils.Style.ERROR
            )
            return@withContext
        }

        // This is reached only on success. The cast requires the success value to be a
        // HotwordOperationResult.
        val operationResult = result.getOrNull() as HotwordManager.HotwordOperationResult
        // A call can succeed yet reject items. That case is rolled back like a failure, but the
        // toast shows text built from the invalid items.
        if (operationResult.hasInvalidItems()) {
            val index = allHotwords.indexOfFirst { it.id == original.id }
            if (index >= 0) {
                allHotwords[index] = previous
                rebuildAdapters()
            }

            val invalidMessage = invalidReasonsText(operationResult.invalidItems)
            Logger.e("HotWordsFragment", "updateHotword validation failed: $invalidMessage")
            ToastUtils.showLong(requireContext(), invalidMessage)
            return@withContext
        }

        ToastUtils.showResourceText(
            requireContext(),
            R.string.hotword_edit_success,
            style = ToastUtils.Style.SUCCESS
        )
    }
}
