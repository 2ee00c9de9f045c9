/*
 * Deletes one hotword by its id. Then, on the main thread, it passes the result, position and item
 * to applyDeleteResult.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import app.ui.lists.HotWordItem
import com.velriria.funaudio.cosyvoice.HotwordManagerExt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun HotWordsFragment.deleteHotwordBlock(hotword: HotWordItem, position: Int) {
    val result = HotwordManagerExt.deleteHotwords(arrayOf(hotword.id))

    withContext(Dispatchers.Main) {
        applyDeleteResult(result, position, hotword)
    }
}
