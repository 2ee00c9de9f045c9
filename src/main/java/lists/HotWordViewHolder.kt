package lists

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.ui.lists.HotWordAdapter
import app.ui.lists.HotWordItem
import com.velriria.funaudio.cosyvoice.databinding.ItemHotWordBinding
import com.velriria.funaudio.cosyvoice.ui.MultiLongClickListener

/**
 * One hot word chip: the word, its hit count, an "auto" mark in the all list, and in multi-select
 * a check icon in place of the more button.
 */
class HotWordViewHolder(val adapter: HotWordAdapter, val binding: ItemHotWordBinding) :
    RecyclerView.ViewHolder(binding.root) {

    init {
        binding.root.setOnLongClickListener(MultiLongClickListener(1, this, adapter))
    }

    fun bind(item: HotWordItem) {
        binding.tvWord.text = item.word
        binding.tvCount.text = item.usageCount.toString()
        binding.tvAutoMark.visibility =
            if (adapter.showAutoMarks && item.type == "automatic") View.VISIBLE else View.GONE
        val selecting = adapter.selectionMode
        binding.btnMore.visibility = if (selecting) View.GONE else View.VISIBLE
        binding.ivSelect.visibility = if (selecting) View.VISIBLE else View.GONE
        binding.ivSelect.isSelected = item.id in adapter.selectedIds
        binding.root.setOnClickListener { adapter.callbacks.invoke(bindingAdapterPosition, item) }
        binding.btnMore.setOnClickListener { adapter.onItemClick.invoke(bindingAdapterPosition, item, binding.btnMore) }
    }
}
