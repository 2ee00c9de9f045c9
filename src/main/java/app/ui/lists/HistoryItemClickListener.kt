/*
 * Turns a tap on a history row into an action, and reaches the host fragment through the adapter's
 * action listener. The adapter creates a new instance for each clickable view on every bind, so
 * the listener holds the record and holder that were current at that bind. For the menu it builds
 * popup entries from the record's result status, the API level and whether an audio file exists on
 * disk. It then highlights the row and opens the panel under the menu button. Retry taps go to the
 * action listener, and row taps open a detail dialog with the entry's index in the adapter's
 * items.
 */
package app.ui.lists

import android.os.Build
import android.view.View
import app.tasks.UpdateResultTask
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.VoiceInputManager
import com.velriria.funaudio.cosyvoice.ui.fragments.FragmentUtils
import com.velriria.funaudio.cosyvoice.ui.fragments.HistoryItemAction
import com.velriria.funaudio.cosyvoice.ui.fragments.InputMethodHistoryFragment
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuAnchor
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel
import java.io.File

/**
 * Handles taps on one history row; kind selects the action: 0 opens the row's popup menu, 1 and 2
 * retry a failed or pending entry, and any other value opens the detail dialog.
 * Build copy: the menu panel's finish task (FragmentActionTask kind 6) is in the whole file in
 * src/pending.
 */
class HistoryItemClickListener(
    val adapter: HistoryListAdapter,
    val item: DictationRecord,
    val holder: HistoryEntryViewHolder,
    val kind: Int
) : View.OnClickListener {

    /**
     * Builds the same listener with item and adapter swapped in the parameter list; the adapter
     * uses this form for the spinner (kind 1) and retry button (kind 2) listeners.
     */
    constructor(
        item: DictationRecord,
        adapter: HistoryListAdapter,
        holder: HistoryEntryViewHolder,
        kind: Int
    ) : this(adapter, item, holder, kind)

    override fun onClick(view: View?) {
        when (kind) {
            0 -> {
                // With no action listener set, the tap does nothing; the listener's mValue must be
                // an InputMethodHistoryFragment or the cast throws ClassCastException.
                val listener = adapter.actionListener ?: return
                val fragment = listener.mValue as InputMethodHistoryFragment
                val taskId = item.taskId
                val resultStatus = item.resultStatus

                // Menu order is like, share, edit, copy, download, delete. A nonzero result status
                // leaves only share, the optional download and delete; for example, status -2 on
                // API 28 gives just share and delete.
                val menuItems = mutableListOf<PopupMenuItem>()

                // Like and unlike share one slot: isLiked picks the label and icon, and the action
                // uses the two-argument HistoryItemAction form rather than a numeric code.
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
                }

                // Share is offered for every record; HistoryItemAction codes 1 to 4 go with share,
                // edit, copy and delete in this menu.
                menuItems.add(
                    PopupMenuItem(
                        R.drawable.dict_popup_share,
                        fragment.getString(R.string.cosy_share_result),
                        onClick = HistoryItemAction(fragment, item, 1)
                    )
                )

                if (resultStatus == 0) {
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

                // Download is offered only from API 29 up, and only when a file exists on disk.
                if (Build.VERSION.SDK_INT >= 29) {
                    // Prefer the locally cached OGG file, fall back to the stored audio path
                    val ogg = if (taskId.isBlank()) {
                        // A blank task id skips the native lookup entirely.
                        null
                    } else {
                        // The native path is kept only when it is nonblank and names an existing
                        // file; anything else falls through to the stored audioPath.
                        VoiceInputManager.nativeGetLocalOggPath(taskId)
                            ?.takeIf { it.isNotBlank() && File(it).exists() }
                            ?.let(::File)
                    }

                    // The stored path must be nonblank and exist too. Example: the native lookup
                    // gives nothing and audioPath names a missing file, so audioFile is null and
                    // no download entry is added.
                    val audioFile = ogg ?: item.audioPath.takeIf { it.isNotBlank() }?.let(::File)?.takeIf { it.exists() }
                    if (audioFile != null) {
                        menuItems.add(
                            PopupMenuItem(
                                R.drawable.dict_popup_download,
                                fragment.getString(R.string.cosy_history_item_download),
                                onClick = UpdateResultTask(3, fragment, item, audioFile)
                            )
                        )
                    }
                }
                menuItems.add(
                    PopupMenuItem(
                        R.drawable.dict_popup_delete,
                        fragment.getString(R.string.cosy_delete),
                        onClick = HistoryItemAction(fragment, item, 4)
                    )
                )

                // binding is forced non-null, so this must run while the fragment's view exists.
                // The holder is found from the menu button's containing row view, and is null if
                // that row is not a HistoryEntryViewHolder.
                val recyclerView = fragment.binding!!.recyclerView
                val containerView = recyclerView.findContainingItemView(holder.binding.menuButton)
                val containerHolder = containerView?.let { container ->
                    recyclerView.getChildViewHolder(container)
                } as? HistoryEntryViewHolder

                // The row stays highlighted while the menu is open.
                containerHolder?.setHighlighted(true)

                // The panel is tied to the fragment's view lifecycle owner and shown below the
                // menu button, with the pixel size of cosy_text_min_height as the third show
                // argument.
                val panel = PopupMenuPanel(fragment.requireContext(), menuItems, fragment.viewLifecycleOwner)
                panel.show(
                    holder.binding.menuButton,
                    PopupMenuAnchor.BELOW_MID_CENTER,
                    fragment.resources.getDimensionPixelSize(R.dimen.cosy_text_min_height)
                )
                // The dismiss listener clears the same holder highlighted above; when that holder
                // is null nothing was highlighted and nothing is cleared.
                panel.popup.setOnDismissListener { containerHolder?.setHighlighted(false) }
            }
            1, 2 -> {
                // A tap while the record is already retrying is ignored, so repeated taps do not
                // request a second retry; a null action listener also makes the tap a no-op.
                if (!item.isRetrying) {
                    adapter.actionListener?.retryHistory(item)
                }
            }
            else -> {
                val listener = adapter.actionListener ?: return
                val headerCount = adapter.headerCount
                // Subtracting headerCount turns the adapter position into an index in items; with
                // one top header, adapter position 4 becomes 3.
                val position = holder.bindingAdapterPosition - headerCount
                val fragment = listener.mValue as InputMethodHistoryFragment
                val dialog = FragmentUtils.createHistoryDetailDialog(
                    item,
                    position,
                    false
                )
                // The fragment is set as target with request code 0 before the dialog is shown on
                // the parent fragment manager under the tag history_detail.
                dialog.setTargetFragment(fragment, 0)
                dialog.show(fragment.parentFragmentManager, "history_detail")
            }
        }
    }
}
