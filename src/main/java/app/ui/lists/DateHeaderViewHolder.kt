package app.ui.lists

import androidx.recyclerview.widget.RecyclerView
import bindings.DateHeaderBinding

/** Holder of a date header row; owner is the adapter that created it. */
class DateHeaderViewHolder(val owner: HistoryListAdapter, val binding: DateHeaderBinding) :
    RecyclerView.ViewHolder(binding.root)
