package com.velriria.funaudio.cosyvoice

import android.view.View
import callbacks.ValueCallback2
import com.velriria.funaudio.cosyvoice.ui.widgets.BubbleCloudLayout

/**
 * One listener type serves several screens; action picks how target is cast and what position
 * means, and a wrong pairing throws ClassCastException.
 * (Build copy: actions 1-2, memo detail and search, are not in the build; the full file is in
 * src/pending.)
 */
class DispatchingClickListener(
    val target: Any,
    val position: Int,
    val action: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (action) {
            0 -> {
                val switcher = target as ModeTabSwitcherView
                // Tapping the tab already selected is ignored, except for the "zh" tab, which is
                // reported again.
                if (switcher.selectedTab == position) {
                    val tab = switcher.tabs.getOrNull(position)
                    if (tab == null || tab.tabId != "zh") return
                }
                switcher.listener?.onTabSelected(position)
            }
            3 -> (target as ValueCallback2).invoke(position)
            else -> (target as BubbleCloudLayout).selectBubble(position)
        }
    }
}
