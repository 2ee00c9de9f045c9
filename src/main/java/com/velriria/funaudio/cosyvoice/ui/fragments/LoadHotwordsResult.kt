/*
 * Applies a hotword query result to the fragment on the main thread. On success it stores quotas,
 * saves the automatic limit flag, updates the banner and add button, then rebuilds the hotword
 * list from the entries. On failure it either only logs or shows an error state, depending on
 * silent.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.content.Context
import com.velriria.funaudio.cosyvoice.HotwordSnapshot
import com.velriria.funaudio.cosyvoice.tools.Logger
import app.ui.lists.ErrorResult
import app.ui.lists.HotWordItem

internal fun loadHotwordsResult(
    fragment: HotWordsFragment,
    result: Result<HotwordSnapshot>,
    silent: Boolean
) {
    // Nothing is applied, not even quotas, once the view binding is gone.
    if (fragment.binding == null) return

    val exception = result.exceptionOrNull()
    val allHotwords = fragment.allHotwords
    if (exception == null) {
        val parsed = result.getOrNull()!!
        val entries = parsed.entries
        val quotaSet = parsed.quotaSet

        // Becomes null when the set is missing or has no manual quota, unlike the automatic quota
        // below, which keeps its old value in that case.
        fragment.hotwordQuota = quotaSet?.let { if (it.hasManual) it else null }?.manual

        // 自动词配额：同样处理 null
        quotaSet?.let { if (it.hasAutomatic) it else null }?.automatic?.let {
            fragment.autoHotwordQuota = it
            val maxReached = it.maxLimitReached
            fragment.requireContext().applicationContext
                .getSharedPreferences("hotwords_page", Context.MODE_PRIVATE)
                .edit()
                .putBoolean("hotwords_auto_max_limit_reached", maxReached)
                .apply()
        }

        // 数据加载成功后，如果手动词达到上限，隐藏提示横幅
        if (fragment.isQuotaFull()) {
            fragment.cancelHintBanner()
        }

        // 数据加载完成后更新按钮状态（关键：确保按钮在数据就绪后正确显示）
        fragment.updateAddButton()

        Logger.d("HotWordsFragment", "loadHotwords: received ${entries.size} entries from native, hasManualQuota=${quotaSet?.hasManual}")

        val items = ArrayList<HotWordItem>()
        // Entries with a null or empty word are dropped; a null id becomes an empty string and a
        // null type becomes "manual", so two entries where one has a null word yield one item.
        for (entry in entries) {
            val word = entry.word ?: ""
            val item: HotWordItem? = if (word.isEmpty()) {
                Logger.i("HotWordsFragment", "loadHotwords: skip entry with empty word, id=${entry.id}")
                null
            } else {
                val entryId = entry.id ?: ""
                val entryType = entry.type ?: "manual"
                HotWordItem(entryId, word, entry.hitCount, false, entryType)
            }
            if (item != null) {
                items.add(item)
            }
        }

        Logger.d("HotWordsFragment", "loadHotwords: ${items.size} valid items to update")
        // Clears and refills the same list object the fragment holds rather than replacing it.
        allHotwords.clear()
        allHotwords.addAll(items)
        fragment.refreshAfterChange()
    } else {
        Logger.e("HotWordsFragment", "loadHotwords failed: ${exception.javaClass.simpleName}")
        if (silent) {
            Logger.w("HotWordsFragment", "loadHotwords: silent failure, keep ${allHotwords.size} existing items")
        } else {
            fragment.showState(
                ErrorResult(exception.message ?: "Unknown error")
            )
        }
    }
}
