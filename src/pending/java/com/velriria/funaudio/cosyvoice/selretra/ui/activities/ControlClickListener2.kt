/*
 * Runs one detail-screen UI job chosen by kind. Each branch reads the activity's state at run
 * time, not at the time it was posted.
 */
package com.velriria.funaudio.cosyvoice.selretra.ui.activities

import android.view.View
import android.view.ViewGroup
import com.velriria.funaudio.cosyvoice.selretra.SelreTraEngine

/**
 * [SelreTraDetailActivity] 的 Runnable：
 * - kind=0 按原文页播放器高度调整底部栏下边距
 * - kind=1 高亮当前页对应的 tab
 * - kind=2 清空搜索词并收起键盘
 * - kind=3 同步翻译模式、FAB 可见性，搜索中时重新应用搜索
 * - kind=4 查询记录详情
 * - 其他 标记待刷新并重新加载详情
 */
class ControlClickListener2(
    val activity: SelreTraDetailActivity,
    val kind: Int
) : Runnable {

    override fun run() {
        when (kind) {
            1 -> {
                activity.highlightTab(activity.binding.viewPager.currentItem)
            }
            3 -> {
                activity.syncTranslationMode()
                activity.updateFabVisibility()
                // While searching, it reactivates the search fragment and reruns the current query
                // so matches and the count label follow the resynced content. An empty query skips
                // the match.
                if (activity.isSearching) {
                    activity.getSearchFragment()?.setSearchActive(true)
                    if (activity.searchQuery.isNotEmpty()) {
                        activity.getSearchFragment()?.findMatch(activity.searchQuery)
                    }
                    activity.updateCountLabel()
                }
            }
            // The delta result is delivered to ControlClickListener with kind 1.
            4 -> SelreTraEngine.queryRecordDetailDelta(activity.recordId, ControlClickListener(activity, 1))
            0 -> {
                val isOnFirst = activity.binding.viewPager.currentItem == 0
                // The bar is lifted only on page 0 with a visible player; in every other case the
                // margin resets to 0. Example: a 180 px player gives bottomMargin 180.
                val playerHeight = if (isOnFirst) {
                    val fragment = activity.getOriginalFragment()
                    val view = fragment?.playerView
                    if (view != null && view.visibility == View.VISIBLE) view.height else 0
                } else 0
                val lp = activity.binding.bottomBar.layoutParams
                if (lp is ViewGroup.MarginLayoutParams) { lp.bottomMargin = playerHeight }
                // Needed for the new margin to take effect.
                activity.binding.bottomBar.requestLayout()
            }
            2 -> {
                activity.binding.searchEditText.text.clear()
                activity.hideKeyboard()
            }
            else -> { activity.pendingReload = true; activity.loadDetail() }
        }
    }
}
