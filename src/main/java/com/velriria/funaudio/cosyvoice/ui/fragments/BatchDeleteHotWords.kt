/*
 * Deletes the given hotword ids through the repository on the caller's dispatcher, then hands the
 * outcome to the fragment on the main thread.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HotwordRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun batchDeleteHotWords(
    fragment: HotWordsFragment,
    ids: List<String>,
) {
    val deletedIds: Array<String> = ids.toTypedArray()

    val result: Any? = HotwordRepository.deleteHotwords(deletedIds)

    withContext(Dispatchers.Main) {
        batchDeleteHotWordsResult(fragment, result, ids)
    }
}
