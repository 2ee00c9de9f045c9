package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.recyclerview.widget.DiffUtil
import app.ui.lists.HotWordAdapter
import app.ui.lists.HotWordItem

/**
 * One callback serves three list kinds selected by kind. 0: data is an InputMethodHistoryFragment
 * whose visibleItems is the old list and items is the new list. 1: data is the new list and items
 * is the old list. Any other value: data is a HotWordAdapter whose items is the old list and items
 * is the new list. (Build copy: kinds 0 and 1, the history lists, stay in src/pending.)
 */
class HistoryDiffCallback(
    val kind: Int,
    val data: Any,
    val items: List<*>
) : DiffUtil.Callback() {

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return when (kind) {
            else -> {
                // Hot words use plain equality here. Identity is checked by id in areItemsTheSame.
                val oldItem = (data as HotWordAdapter).items[oldItemPosition]

                val newItem = items[newItemPosition]
                oldItem == newItem
            }
        }
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return when (kind) {
            else -> {
                val oldItem =
                    (data as HotWordAdapter).items[oldItemPosition] as HotWordItem

                val newItem = items[newItemPosition] as HotWordItem
                oldItem.id == newItem.id
            }
        }
    }

    override fun getNewListSize(): Int {
        return when (kind) {
            else -> items.size
        }
    }

    /**
     * This must mirror getNewListSize's kind mapping. The old list is the one held by data for
     * kinds 0 and 2, but the one in items for kind 1.
     */
    override fun getOldListSize(): Int {
        return when (kind) {
            else -> (data as HotWordAdapter).items.size
        }
    }
}
