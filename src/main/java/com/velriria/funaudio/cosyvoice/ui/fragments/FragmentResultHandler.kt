/*
 * Serves as one callback object for several screens: as a FragmentResultListener it deletes an
 * item after a confirm dialog, and as a StatsManager usage callback it forwards statistics to the
 * home screen. The untyped first and second fields are cast according to type or to the callback
 * in use, so a wrong pairing throws ClassCastException. Type 1 expects a HotWordsFragment and a
 * HotWordItem, type 2 a HotWordsFragment and a DictationStyleItem, and any other type a
 * DictationRecord and an InputMethodHistoryFragment.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.HistoryManager
import app.ui.lists.DictationRecord
import app.ui.lists.HeaderItem
import android.os.Bundle
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.DictationStyleItem
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.StatsManager
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import app.ui.lists.HotWordItem

/**
 * 多处共用的回调:[type] 为 1 时删除热词,为 2 时删除听写风格,其他删除历史记录;
 * 同时承接统计数据的返回。
 */
class FragmentResultHandler(
    val type: Int,
    val first: Any?,
    val second: Any?,
) : StatsManager.UsageCallback, FragmentResultListener {
    override fun onFragmentResult(requestKey: String, bundle: Bundle) {
        val action = bundle.getString("result_action")
        // A "cancel" result or a missing action ends here with no change.
        if (action != "confirm") return

        when (type) {
            1 -> {
                Stat.track("click", 110, mapOf("position" to "hot_words_del_hotword_confirm"), Stat.Priority.LOW)
                val hotWordsFragment = first as HotWordsFragment
                val hotword = second as HotWordItem
                // The item is found by id, removed from the local list and redrawn before the
                // asynchronous delete starts; that coroutine is tied to the fragment's view
                // lifecycle.
                val index = hotWordsFragment.allHotwords.indexOfFirst { it.id == hotword.id }
                if (index < 0) return
                hotWordsFragment.allHotwords.removeAt(index)
                hotWordsFragment.refreshAfterChange()
                hotWordsFragment.viewLifecycleOwner.lifecycleScope.launch {
                    hotWordsFragment.deleteHotwordBlock(hotword, index)
                }
            }
            2 -> {
                val hotWordsFragment = first as HotWordsFragment
                // 防止重复发起删除
                if (!hotWordsFragment.hintDismissed) {
                    hotWordsFragment.hintDismissed = true
                    val style = second as DictationStyleItem
                    VoiceInputManager.deleteDictationStyleAsync(
                        style.styleId,
                        DeleteStyleCallback(hotWordsFragment, style)
                    )
                }
            }
            else -> {
                Stat.track("click", 110, mapOf("position" to "home_history_delete_confirm"), Stat.Priority.LOW)
                val record = first as DictationRecord
                val id = record.dbId
                // Records with a negative dbId skip the database delete but are still removed from
                // the list.
                if (id >= 0L) {
                    HistoryManager.deleteById(id)
                }
                val historyFragment = second as InputMethodHistoryFragment
                val items = historyFragment.items
                val index = items.indexOfFirst { it is DictationRecord && it.dbId == record.dbId }
                if (index >= 0) {
                    items.removeAt(index)
                    // 被删记录前是分组标题、其后又不再是记录时,一并移除该标题
                    val headerIndex = index - 1
                    if (headerIndex >= 0 && headerIndex < items.size && items[headerIndex] is HeaderItem
                        && (index < 0 || index >= items.size || items[index] !is DictationRecord)
                    ) {
                        items.removeAt(headerIndex)
                    }
                    // The header now at the top has its spacing turned off, so the list does not
                    // open with a gap.
                    val firstHeader = items.firstOrNull() as? HeaderItem
                    if (firstHeader != null && firstHeader.showSpacing) {
                        items[0] = firstHeader.copy(showSpacing = false)
                    }
                    // The count never goes below zero.
                    if (historyFragment.totalCount > 0) {
                        historyFragment.totalCount--
                    }
                    historyFragment.refreshList()
                }
                // Runs even when the record was not found, so the empty view still matches the
                // list.
                historyFragment.updateEmptyState()
            }
        }
    }

    /**
     * Here first must be a LifecycleCoroutineScope and second a HomeFragment. Launching on
     * Dispatchers.Main makes renderStats run on the main thread whichever thread calls this
     * method, and rendering is dropped if the scope has ended.
     */
    override fun onResult(code: Int, response: StatsManager.UsageResponse?) {
        val homeFragment = second as HomeFragment
        (first as LifecycleCoroutineScope).launch(Dispatchers.Main) {
            homeFragment.renderStats(code, response)
        }
    }
}
