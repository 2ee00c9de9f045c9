/*
 * Applies an edited hot word optimistically: it swaps the matching entry in the fragment's list,
 * rebuilds the adapters, then hands the remaining work to editHotwordBlock in a coroutine scoped
 * to the view lifecycle.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.lifecycle.lifecycleScope
import com.velriria.funaudio.cosyvoice.tools.Logger
import kotlinx.coroutines.launch
import app.ui.lists.HotWordItem

/**
 * 编辑热词回调: 先乐观更新列表并重建 adapters, 再启动协程.
 */
class HotWordEditCallback(
    private val fragment: HotWordsFragment,
    private val item: HotWordItem
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? {
        // Throws ClassCastException if the argument is not a String.
        val newWord = p1 as String
        val items = fragment.allHotwords
        val localIndex = items.indexOfFirst { it.id == item.id }
        if (localIndex < 0) {
            Logger.w("HotWordsFragment", "editHotWord: item not found id=${item.id}")
            return Unit
        }
        // Kept so editHotwordBlock receives the entry as it was before the replacement.
        val oldItem = items[localIndex]
        items[localIndex] = HotWordItem(item.id, newWord, 0, item.isSystem, item.type)
        fragment.rebuildAdapters()
        fragment.viewLifecycleOwner.lifecycleScope.launch {
            fragment.editHotwordBlock(item, newWord, oldItem)
        }
        return Unit
    }
}
