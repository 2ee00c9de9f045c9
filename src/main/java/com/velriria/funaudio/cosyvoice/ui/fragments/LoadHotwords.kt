/*
 * Queries every hotword with the "all" filter on the caller's dispatcher, then applies the result
 * to the fragment on the main thread.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HotwordRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadHotwords(
    fragment: HotWordsFragment,
    silent: Boolean,
) {
    val result = HotwordRepository.queryHotwords("all")

    withContext(Dispatchers.Main) {
        loadHotwordsResult(fragment, result, silent)
    }
}
