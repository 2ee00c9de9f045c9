package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import android.widget.ImageView
import callbacks.ActionCallback
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.TranslationLanguageOption
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuAnchor
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel

/**
 * Menu and picker callback; kind selects the branch, and target and payload must match the types
 * that branch casts to.
 * Build copy: kinds 0 (the detail's more menu) and 3 (the translation-language sheet's subtitle) are
 * joined; the full file is in src/pending.
 */
class HistoryDetailClickListener(
    val kind: Int,
    val target: Any,
    val payload: Any
) : ActionCallback {

    override fun invoke(): Any {
        return when (kind) {
        // This branch returns the option's localized label rather than Unit, so callers of kind 3
        // use the return value.
        3 -> { (target as TranslationLanguageSheetFragment).getString((payload as TranslationLanguageOption).labelRes)
        }
        0 -> { val view = payload as View
                val moreBtn = view.findViewById<ImageView>(R.id.historyDetailMore)
                with(target as HistoryDetailDialogFragment) {
                    // A record with a nonzero resultStatus gets no edit or copy entries, but can
                    // still offer download and ink note.
                    val isError = record.resultStatus != 0
                    val items = mutableListOf<PopupMenuItem>()
                    if (!isError) {
                        // The edit entry is left out while editing is already in progress.
                        if (editState != HistoryDetailDialogFragment.EditState.EDITING) {
                            items.add(PopupMenuItem(
                                iconRes = R.drawable.ic_popup_menu_edit,
                                title = getString(R.string.history_detail_menu_edit),
                                onClick = HistoryDetailAction(this, 2),
                            ))
                        }
                        items.add(PopupMenuItem(
                            iconRes = R.drawable.ic_popup_menu_copy,
                            title = getString(R.string.history_detail_menu_copy),
                            onClick = HistoryDetailAction(this, 0),
                        ))
                    }
                    items.add(PopupMenuItem(
                        iconRes = R.drawable.ic_popup_menu_create_ink_note,
                        title = getString(R.string.history_detail_menu_create_ink_note),
                        onClick = HistoryDetailAction(this, 3),
                    ))
                    PopupMenuPanel(requireContext(), items, viewLifecycleOwner)
                        .show(moreBtn, PopupMenuAnchor.BELOW_MID_CENTER, 0)
                }
                // invoke must return a value, so the side-effect branches return Unit.
                Unit
            }
        // Build copy: the download (1), weekly range picker (2) and weekly
        // share kinds are in the whole file in src/pending; their screens are not in the build.
        else -> Unit
        }
    }

}
