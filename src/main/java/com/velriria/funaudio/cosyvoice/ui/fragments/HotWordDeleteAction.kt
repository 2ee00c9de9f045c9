/*
 * Zero-argument click action for a hot word's menu: kind 0 opens the edit dialog for the item, and
 * any other kind asks for delete confirmation. The delete path logs a click stat, registers a
 * result listener for the confirm dialog, then shows the dialog, and both use the same request
 * key.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import com.velriria.funaudio.cosyvoice.R
import com.velriria.funaudio.cosyvoice.Stat
import app.ui.lists.HotWordItem

/**
 * 热词条目菜单 click lambda: 编辑 / 删除.
 */
class HotWordDeleteAction(
    private val fragment: HotWordsFragment,
    private val item: HotWordItem,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {

            /* ─── 分支 0: 编辑热词 ─── */
            0 -> {
                fragment.showEditHotWordDialog(item)
                return Unit
            }

            /* ─── 分支 1: 确认删除热词 ─── */
            else -> {
                Stat.track(
                    "click",
                    110,
                    mapOf("position" to "hot_words_del_hotword"),
                    Stat.Priority.LOW
                )
                // The listener is registered before the dialog is shown so its result has a
                // receiver. It is tied to the view lifecycle, and a later registration under this
                // key replaces it.
                fragment.parentFragmentManager.setFragmentResultListener(
                    "request_delete_hotword",
                    fragment.viewLifecycleOwner,
                    FragmentResultHandler(1, fragment, item)
                )
                FragmentFactory.newConfirmDialog(
                    fragment.getString(R.string.delete),
                    fragment.getString(R.string.delete_hotword, item.word),
                    fragment.getString(R.string.confirm_delete),
                    fragment.getString(R.string.cancel),
                    "request_delete_hotword",
                    "warning"
                ).show(
                    fragment.parentFragmentManager,
                    "confirm_delete_hotword"
                )
                return Unit
            }
        }
    }
}
