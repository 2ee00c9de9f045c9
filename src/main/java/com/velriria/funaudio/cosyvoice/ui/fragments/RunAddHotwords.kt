/*
 * Records the confirm click, then sends the words through HotwordManagerExt.addHotwords on the
 * caller's dispatcher.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HotwordManagerExt
import com.velriria.funaudio.cosyvoice.Stat
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 确认添加热词：上报 confirm → 调 HotwordManagerExt.addHotwords → 切回主线程处理结果并返回 UiState。
 */
internal suspend fun HotWordsFragment.runAddHotwords(words: Array<String>): UiState {
    Stat.track(
        "click",
        110,
        mapOf("position" to "hot_words_add_hotword_confirm"),
        priority = Stat.Priority.LOW,
    )
    val result = HotwordManagerExt.addHotwords(words)
    // handleAddHotwordsResult shows toasts and reloads the list, so it runs on the main thread.
    return withContext(Dispatchers.Main) {
        handleAddHotwordsResult(result, words)
    }
}
