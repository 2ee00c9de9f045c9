/*
 * Two-argument click actions for the hot words fragment. Kind 0 opens an edit/delete popup for a
 * custom style, wiring each entry to a StyleMenuOptionAction of the matching kind. Any other kind
 * handles a tap on a hot word: in selection mode it toggles the item's id in the adapter's
 * selected set, capped at 100 ids. Otherwise it opens the edit dialog.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import com.velriria.funaudio.cosyvoice.DictationStyleItem
import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import com.velriria.funaudio.cosyvoice.tools.ToastUtils
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuAnchor
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuItem
import com.velriria.funaudio.cosyvoice.ui.widgets.PopupMenuPanel
import app.ui.lists.HotWordItem

/**
 * 自定义风格更多菜单 / 热词条目点击 lambdas.
 */
class StyleMenuAction(
    private val fragment: HotWordsFragment,
    private val kind: Int
) : (Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?): Any? {
        when (kind) {

        /* ─── 分支 0: 自定义风格更多菜单 (编辑 / 删除) ─── */
        0 -> {
            val style = p1 as DictationStyleItem
            val anchor = p2 as View
            Stat.track(
                "click",
                110,
                mapOf("position" to "skill_style_more_menu"),
                Stat.Priority.LOW
            )
            // The edit entry uses option kind 0 and the delete entry kind 1. The popup opens below
            // the anchor's middle, offset by the sp_3 dimension converted to pixels.
            PopupMenuPanel(
                fragment.requireContext(),
                listOf(
                    PopupMenuItem(
                        R.drawable.ic_edit,
                        fragment.getString(R.string.style_edit),
                        onClick = StyleMenuOptionAction(fragment, style, 0)
                    ),
                    PopupMenuItem(
                        R.drawable.ic_delete,
                        fragment.getString(R.string.style_delete),
                        onClick = StyleMenuOptionAction(fragment, style, 1)
                    )
                ),
                viewLifecycleOwner = fragment.viewLifecycleOwner
            ).show(anchor, PopupMenuAnchor.BELOW_MID_CENTER, fragment.resources.getDimensionPixelSize(R.dimen.sp_3))
            return Unit
        }

        /* ─── 分支 1: 热词条目点击, 多选模式下切换选中 ─── */
        else /* 1 */ -> {
            // Only the second argument is used in this branch.
            val item = p2 as HotWordItem
            val adapter = fragment.adapter
            if (adapter.selectionMode) {
                val id = item.id
                if (adapter.selectedIds.contains(id)) {
                    adapter.selectedIds.remove(id)
                } else {
                    // Removing is always allowed, but adding at 100 ids shows a toast and returns
                    // without updating the count or list. For example, with 100 selected, tapping
                    // a selected item drops the count to 99, while tapping an unselected one is
                    // refused.
                    if (adapter.selectedIds.size >= 100) {
                        ToastUtils.showMessage(
                            fragment.requireContext(),
                            fragment.getString(R.string.batch_delete_limit_reached, 100)
                        )
                        return Unit
                    }
                    adapter.selectedIds.add(id)
                }
                // The count is updated before the full rebind below, so both reflect the toggled
                // set.
                fragment.updateSelectionCount()
                adapter.notifyDataSetChanged()
            } else {
                fragment.showEditHotWordDialog(item)
            }
            return Unit
        }
        }
    }
}
