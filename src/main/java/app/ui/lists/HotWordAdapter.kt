/*
 * Shows hot words in a RecyclerView. Each row is bound by HotWordViewHolder, which receives this
 * adapter and so can reach its callbacks, selectionMode and selectedIds. updateItems skips equal
 * lists and otherwise swaps in the new data and sends only the computed differences to the
 * RecyclerView.
 */
package app.ui.lists

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.tools.Logger
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryDiffCallback
import com.velriria.funaudio.cosyvoice.ui.fragments.HotWordMoreMenuAction
import com.velriria.funaudio.cosyvoice.ui.fragments.StyleMenuAction
import com.velriria.funaudio.cosyvoice.databinding.ItemHotWordBinding
import lists.HotWordViewHolder

/**
 * 热词列表 Adapter (RecyclerView 版)。
 * 使用 DiffUtil 增量刷新列表。
 * 多选模式下：隐藏更多按钮，显示选中/未选中图标，并根据 selectedIds 决定当前项的图标。
 */
class HotWordAdapter(
    internal val callbacks: StyleMenuAction,
    internal val onItemClick: HotWordMoreMenuAction,
    internal val onItemLongClick: HotWordMoreMenuAction,
    val showAutoMarks: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Current rows; replaced wholesale by updateItems.
     */
    val items = ArrayList<HotWordItem>()
    /** 是否多选模式 */
    var selectionMode: Boolean = false
    /**
     * Ordered set: ids keep insertion order and cannot repeat.
     */
    val selectedIds = LinkedHashSet<String>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val binding = ItemHotWordBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        // The holder gets this adapter rather than separate values.
        return HotWordViewHolder(this, binding)
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as HotWordViewHolder).bind(items[position])
    }

    /**
     * 更新数据列表。
     * 数据与当前列表相等时跳过；否则用 DiffUtil 计算差异并分发增量更新。
     */
    fun updateItems(newItems: List<HotWordItem>) {
        // Equal lists are skipped, so resubmitting unchanged data causes no rebind.
        if (items == newItems) {
            Logger.d("HotWordAdapter", "updateItems: data unchanged, skip rebind")
            return
        }
        // calculateDiff runs synchronously before items is cleared, so anything the callback reads
        // from this adapter still reflects the old list.
        val diff = DiffUtil.calculateDiff(HistoryDiffCallback(2, this, newItems))
        items.clear()
        items.addAll(newItems)
        // Dispatch happens after the swap so notified positions bind against the new items.
        diff.dispatchUpdatesTo(AdapterListUpdateCallback(this))
    }
}
