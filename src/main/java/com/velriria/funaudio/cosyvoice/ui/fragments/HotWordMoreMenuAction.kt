/*
 * Three-argument click action that opens a hot word's context menu. Both kind values behave the
 * same: the second argument must be a HotWordItem and the third the View anchoring the menu, while
 * the first is ignored.
 */
package com.velriria.funaudio.cosyvoice.ui.fragments

import android.view.View
import app.ui.lists.HotWordItem

/**
 * 热词"更多"菜单点击 lambda.
 */
class HotWordMoreMenuAction(
    private val fragment: HotWordsFragment,
    private val kind: Int
) : (Any?, Any?, Any?) -> Any?  {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind){

            /* ─── 分支 0 ─── */
            0 -> {
                p2 as HotWordItem
                fragment.showHotWordContextMenu(p2, p3 as View)
                return Unit
            }

            /* ─── 分支 1 ─── */
            else -> {
                p2 as HotWordItem
                fragment.showHotWordContextMenu(p2, p3 as View)
                return Unit
            }
        }
    }
}
