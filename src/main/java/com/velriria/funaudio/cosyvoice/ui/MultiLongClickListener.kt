/*
 * One long-press listener serving two lists. Kind 0 expects an AccountSettingsActivity owner and
 * an AccountDisplay row, and any other kind expects a HotWordViewHolder owner and a
 * HotWordAdapter. Other types fail the casts with ClassCastException. Both branches return true,
 * consuming the press even when nothing is done.
 */
package com.velriria.funaudio.cosyvoice.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.view.View
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.velriria.funaudio.cosyvoice.AccountDisplay
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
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
        0 -> {
            val row = data as AccountDisplay
            val activity = owner as AccountSettingsActivity
            val value = row.value
            // A blank value or the not-logged-in placeholder is never copied, so only real account
            // values reach the clipboard.
            if (value.isNotBlank() && value != activity.getString(R.string.label_not_logged_in)) {
                val cm = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("account", value))
                ToastUtils.showResourceText(activity, R.string.toast_copied, style = ToastUtils.Style.SUCCESS)
            }
            return true
        }
        else -> {
            val holder = owner as HotWordViewHolder
            val position = holder.bindingAdapterPosition
            val adapter = data as HotWordAdapter
            // bindingAdapterPosition is NO_POSITION while the item is being removed or not yet
            // laid out, so items is not indexed then. Long presses are also ignored in selection
            // mode.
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
