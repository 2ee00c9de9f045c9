package com.velriria.funaudio.cosyvoice.ui

import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.ui.lists.HotWordAdapter
import lists.HotWordViewHolder

/**
 * 通过 kind 区分操作
 */
internal class MultiLongClickListener(
    private val kind: Int,
    private val owner: Any,
    private val data: Any,
) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (kind) {
        // Build copy: the account-settings kind (AccountSettingsActivity) stays in src/pending.
        else -> {
            val holder = owner as HotWordViewHolder
            // The position can be NO_POSITION while the layout is being updated; it is checked
            // before indexing into items.
            val position = holder.bindingAdapterPosition
            val adapter = data as HotWordAdapter
            // In selection mode, a long press is consumed but does nothing.
            if (!adapter.selectionMode && position != RecyclerView.NO_POSITION) {
                val hotWord = adapter.items[position]
                val rootView = holder.binding.root as ConstraintLayout
                adapter.onItemClick(position, hotWord, rootView)
            }
            return true
        }
        }
    }
}
