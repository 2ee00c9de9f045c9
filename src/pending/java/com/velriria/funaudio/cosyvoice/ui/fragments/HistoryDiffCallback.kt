/*
 * Compares old and new lists for DiffUtil in three layouts chosen by kind. Kind 0 compares an
 * InputMethodHistoryFragment's visibleItems (old) with items (new). Kind 1, built by the secondary
 * constructor, compares two HistoryItem lists. Any other kind compares a HotWordAdapter's items
 * (old) with items (new). Every method casts data according to kind, so a data object of the wrong
 * type for its kind throws ClassCastException on first use.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import androidx.recyclerview.widget.DiffUtil
import app.ui.lists.DictationRecord
import app.ui.lists.HeaderItem
import app.ui.lists.HistoryEntry
import app.ui.lists.HotWordAdapter
import app.ui.lists.HotWordItem
import app.records.DateHeaderItem
import app.records.HistoryItem
import app.records.RecordItem

class HistoryDiffCallback(
    val kind: Int,
    val data: Any,
    val items: List<*>
) : DiffUtil.Callback() {

    /**
     * The arguments are swapped, so data holds the new list and items the old one; every kind 1
     * branch reads old entries from items and new entries from data.
     */
    constructor(oldItems: ArrayList<HistoryItem>, newItems: ArrayList<HistoryItem>) : this(1, newItems, oldItems)

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return when (kind) {
            0 -> {
                val fragment = data as InputMethodHistoryFragment

                // Contents are compared with equals, so any field that takes part in equals can
                // trigger a rebind.
                fragment.visibleItems[oldItemPosition] == items[newItemPosition]
            }
            1 -> {
                val oldItem = items[oldItemPosition] as HistoryItem
                val newItem = (data as List<*>)[newItemPosition] as HistoryItem

                return when {
                    oldItem is DateHeaderItem && newItem is DateHeaderItem -> {
                        // A header counts as unchanged only if its collapse state and count both
                        // match. Collapsing a header keeps its dayStart identity but fails this
                        // check, so the header is reported as changed rather than replaced.
                        oldItem.collapsed == newItem.collapsed
                                && oldItem.itemCount == newItem.itemCount
                    }
                    oldItem is RecordItem && newItem is RecordItem -> {
                        val oldRecord = oldItem.record
                        val newRecord = newItem.record

                        // Only these fields decide whether a record row changed, and changes to
                        // any other record field are not reported. Position fields count too: if a
                        // group of 2 loses one record, the remaining record's groupSize drops from
                        // 2 to 1 and it is reported as changed.
                        oldItem.posInGroup == newItem.posInGroup
                                && oldItem.groupSize == newItem.groupSize
                                && oldRecord.title == newRecord.title
                                && oldRecord.summary == newRecord.summary
                                && oldRecord.status == newRecord.status
                                && oldRecord.updatedAtMs == newRecord.updatedAtMs
                                && oldRecord.durationSeconds == newRecord.durationSeconds
                    }
                    else -> false
                }
            }
            else -> {
                val oldItem = (data as HotWordAdapter).items[oldItemPosition]

                val newItem = items[newItemPosition]
                oldItem == newItem
            }
        }
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        return when (kind) {
            0 -> {
                val oldItem = (data as InputMethodHistoryFragment).visibleItems[oldItemPosition]
                val newItem = items[newItemPosition] as HistoryEntry
                // Identity is by dbId for dictation records and by dateStartMs for headers; a
                // record and a header never match.
                return if (oldItem is DictationRecord && newItem is DictationRecord) {
                    oldItem.dbId == newItem.dbId
                } else if (oldItem is HeaderItem && newItem is HeaderItem) {
                    oldItem.dateStartMs == newItem.dateStartMs
                } else {
                    false
                }
            }
            1 -> {
                val oldItem = items[oldItemPosition] as HistoryItem
                val newItem = (data as List<*>)[newItemPosition] as HistoryItem

                // Headers match by dayStart and records by meetingId; entries of different types
                // never match.
                when {
                    oldItem is DateHeaderItem && newItem is DateHeaderItem -> {
                        oldItem.dayStart == newItem.dayStart
                    }
                    oldItem is RecordItem && newItem is RecordItem -> {
                        oldItem.record.meetingId == newItem.record.meetingId
                    }
                    else -> false
                }
            }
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
            0 -> items.size
            1 -> (data as List<*>).size
            else -> items.size
        }
    }

    override fun getOldListSize(): Int {
        return when (kind) {
            0 -> (data as InputMethodHistoryFragment).visibleItems.size
            1 -> items.size
            else -> (data as HotWordAdapter).items.size
        }
    }
}
