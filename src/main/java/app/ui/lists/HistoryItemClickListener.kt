package app.ui.lists

import android.view.View
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryItemAction
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuAnchor
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel

/**
 * Handles taps on one history row; kind selects the action: 0 opens the row's popup menu, 1 and 2
 * retry a failed or pending entry, and any other value opens the detail dialog.
 * Build copy: the menu's share (feedback sheet) and download entries are in the whole file in
 * src/pending; the feedback sheet and the audio downloader are not in the build.
 */
class HistoryItemClickListener(
    val adapter: HistoryListAdapter,
    val item: DictationRecord,
    val holder: HistoryEntryViewHolder,
    val kind: Int
) : View.OnClickListener {

    /**
     * Same as the primary constructor with the first two arguments swapped; both orders build an
     * identical listener.
     */
    constructor(
        item: DictationRecord,
        adapter: HistoryListAdapter,
        holder: HistoryEntryViewHolder,
        kind: Int
    ) : this(adapter, item, holder, kind)

    override fun onClick(view: View?) {
        when (kind) {
            // Menu button tap. The menu is built in a fixed order: like or unlike, edit, copy,
            // then delete.
            0 -> {
                // With no action listener attached there is nothing to host the menu, so the tap
                // is ignored.
                val listener = adapter.actionListener ?: return
                val fragment = listener.mValue as InputMethodHistoryFragment
                val resultStatus = item.resultStatus

                val menuItems = mutableListOf<PopupMenuItem>()

                // Like, edit and copy are offered only for successful entries (status 0); failed
                // entries keep only delete.
                if (resultStatus == 0) {
                    val isLiked = item.isLiked
                    val likeLabel = if (isLiked) R.string.cosy_history_item_unlike else R.string.cosy_history_item_like
                    menuItems.add(
                        PopupMenuItem(
                            if (isLiked) R.drawable.dict_popup_liked else R.drawable.dict_popup_like,
                            fragment.getString(likeLabel),
                            onClick = HistoryItemAction(item, fragment)
                        )
                    )
                    menuItems.add(
                        PopupMenuItem(
                            R.drawable.dict_popup_edit,
                            fragment.getString(R.string.cosy_edit),
                            onClick = HistoryItemAction(fragment, item, 2)
                        )
                    )
                    menuItems.add(
                        PopupMenuItem(
                            R.drawable.dict_popup_copy,
                            fragment.getString(R.string.cosy_copy),
                            onClick = HistoryItemAction(fragment, item, 3)
                        )
                    )
                }

                menuItems.add(
                    PopupMenuItem(
                        R.drawable.dict_popup_delete,
                        fragment.getString(R.string.cosy_delete),
                        onClick = HistoryItemAction(fragment, item, 4)
                    )
                )

                val recyclerView = fragment.binding!!.recyclerView
                // The holder that owns the menu button is resolved again through the RecyclerView
                // so the highlight goes to the row currently showing that button; it may be null
                // if the view is detached.
                val containerView = recyclerView.findContainingItemView(holder.binding.menuButton)
                val containerHolder = containerView?.let { container ->
                    recyclerView.getChildViewHolder(container)
                } as? HistoryEntryViewHolder

                // The row stays highlighted while the menu is open.
                containerHolder?.setHighlighted(true)

                val panel = PopupMenuPanel(fragment.requireContext(), menuItems, fragment.viewLifecycleOwner)
                panel.show(
                    holder.binding.menuButton,
                    PopupMenuAnchor.BELOW_MID_CENTER,
                    fragment.resources.getDimensionPixelSize(R.dimen.cosy_text_min_height)
                )
                panel.popup.setOnDismissListener { containerHolder?.setHighlighted(false) }
            }
            // Tap on the spinner of a failed entry. A retry already in progress is not restarted.
            1, 2 -> {
                if (!item.isRetrying) {
                    adapter.actionListener?.retryHistory(item)
                }
            }
            else -> {
                val listener = adapter.actionListener ?: return
                val headerCount = adapter.headerCount
                // Header rows are subtracted so the dialog gets the index into items, not the
                // adapter position. Example: with one header, adapter position 5 becomes 4.
                val position = holder.bindingAdapterPosition - headerCount
                val fragment = listener.mValue as InputMethodHistoryFragment
                val dialog = FragmentUtils.createHistoryDetailDialog(
                    item,
                    position,
                    false
                )
                // The history fragment is set as target so the dialog can report its result back
                // to it.
                dialog.setTargetFragment(fragment, 0)
                dialog.show(fragment.parentFragmentManager, "history_detail")
            }
        }
    }
}
